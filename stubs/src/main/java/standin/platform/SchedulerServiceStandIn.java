// Stand-in for Atlassian Scheduler's SchedulerService: runs the registered JobRunners once or on a Quartz cron, on a thread pool.
package standin.platform;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.CronExpression;

/**
 * Jobs are kept in memory (single node: the run mode does not matter). A run-once job runs at its date (at once if
 * none or past) and is then removed; a cron job runs at each time its expression (host time zone) gives. A job
 * whose runner is not registered when it is due is skipped (a cron job stays scheduled). {@link #runNow(JobId)}
 * lets a test run a job at once on its own thread.
 */
public final class SchedulerServiceStandIn implements SchedulerService, AutoCloseable {

    private static final System.Logger log = System.getLogger(SchedulerServiceStandIn.class.getName());

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor;

    public SchedulerServiceStandIn() {
        AtomicInteger threads = new AtomicInteger();
        this.executor = Executors.newScheduledThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-scheduler-" + threads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(Objects.requireNonNull(jobRunnerKey, "jobRunnerKey"), Objects.requireNonNull(jobRunner, "jobRunner"));
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    @Override
    public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Objects.requireNonNull(jobId, "jobId");
        Objects.requireNonNull(jobConfig, "jobConfig");
        CronExpression cron = null;
        if (jobConfig.getSchedule().getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                cron = new CronExpression(jobConfig.getSchedule().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression '"
                        + jobConfig.getSchedule().getCronExpression() + "': " + e.getMessage());
            }
        }
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        Date first = cron == null ? firstRunOnce(jobConfig.getSchedule()) : cron.getNextValidTimeAfter(new Date());
        plan(job, first);
    }

    @Override
    public synchronized void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : new Details(job.id, job.config.getJobRunnerKey(), job.nextRun);
    }

    /**
     * Runs a scheduled job at once on the calling thread (a run-once job is then removed; a cron job keeps its
     * schedule).
     *
     * @return the runner's response, or {@code null} if no job with this id is scheduled or its runner is not
     *         registered
     */
    public JobRunnerResponse runNow(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job == null) {
            return null;
        }
        if (job.cron == null) {
            unscheduleJob(jobId);
        }
        return run(job);
    }

    /** @return whether a runner is registered under this key */
    public boolean hasJobRunner(JobRunnerKey jobRunnerKey) {
        return runners.containsKey(jobRunnerKey);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    private static Date firstRunOnce(Schedule schedule) {
        Date date = schedule.getRunOnceDate();
        return date == null ? new Date() : date;
    }

    private synchronized void plan(Job job, Date at) {
        if (jobs.get(job.id) != job || executor.isShutdown()) {
            return;
        }
        job.nextRun = at;
        if (at == null) {
            jobs.remove(job.id);
            return;
        }
        long delay = Math.max(0, at.getTime() - System.currentTimeMillis());
        job.future = executor.schedule(() -> fire(job), delay, TimeUnit.MILLISECONDS);
    }

    private void fire(Job job) {
        if (jobs.get(job.id) != job) {
            return;
        }
        if (job.cron == null) {
            synchronized (this) {
                jobs.remove(job.id, job);
            }
        }
        try {
            run(job);
        } finally {
            if (job.cron != null) {
                Date now = new Date();
                Date planned = job.nextRun;
                plan(job, job.cron.getNextValidTimeAfter(planned != null && planned.after(now) ? planned : now));
            }
        }
    }

    private JobRunnerResponse run(Job job) {
        JobRunner runner = runners.get(job.config.getJobRunnerKey());
        if (runner == null) {
            log.log(System.Logger.Level.WARNING, "Job " + job.id + " skipped: no runner registered for "
                    + job.config.getJobRunnerKey());
            return null;
        }
        try {
            JobRunnerResponse response = runner.runJob(job::config);
            log.log(System.Logger.Level.DEBUG, "Job " + job.id + " finished: " + response);
            return response;
        } catch (RuntimeException e) {
            log.log(System.Logger.Level.ERROR, "Job " + job.id + " failed", e);
            return JobRunnerResponse.failed(String.valueOf(e));
        }
    }

    private static final class Job {

        final JobId id;
        final JobConfig config;
        final CronExpression cron;
        volatile Date nextRun;
        volatile ScheduledFuture<?> future;

        Job(JobId id, JobConfig config, CronExpression cron) {
            this.id = id;
            this.config = config;
            this.cron = cron;
        }

        JobConfig config() {
            return config;
        }
    }

    private record Details(JobId jobId, JobRunnerKey jobRunnerKey, Date nextRunTime) implements JobDetails {

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return jobRunnerKey;
        }

        @Override
        public Date getNextRunTime() {
            return nextRunTime == null ? null : new Date(nextRunTime.getTime());
        }
    }
}
