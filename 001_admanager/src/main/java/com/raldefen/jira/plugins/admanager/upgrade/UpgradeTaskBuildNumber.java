/*
 * Holds the table that pairs each upgrade task class with its build number. getBuildNumber(Class)
 * scans the constants in declaration order and returns the number of the first entry whose class
 * has the same fully qualified name. If no entry matches, it returns 0.
 */
package com.raldefen.jira.plugins.admanager.upgrade;

import com.raldefen.jira.plugins.admanager.upgrade.task.AD20;
import com.raldefen.jira.plugins.admanager.upgrade.task.CronExpressionConverter;
import com.raldefen.jira.plugins.admanager.upgrade.task.DeleteDataOnInactiveUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.FieldTypeUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.GroupFilterMover;
import com.raldefen.jira.plugins.admanager.upgrade.task.LowerCaseUserAttrValueUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.PasswordEncryptionUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.UpdateDataMigrateUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.UserAttrFieldUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.UserDnUpgradeTask;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public enum UpgradeTaskBuildNumber {

    /**
     * Build numbers increase down the list, with gaps of at least 10 between the dated entries.
     */
    UPGRADE_TASK_1(AD20.class, 6),
    UPGRADE_TASK_2(DeleteDataOnInactiveUpgradeTask.class, 2018000010),
    UPGRADE_TASK_3(UpdateDataMigrateUpgradeTask.class, 2018000020),
    UPGRADE_TASK_4(UserDnUpgradeTask.class, 2018000030),
    UPGRADE_TASK_5(CronExpressionConverter.class, 2018000040),
    UPGRADE_TASK_6(GroupFilterMover.class, 2019000000),
    UPGRADE_TASK_7(UserAttrFieldUpgradeTask.class, 2021000000),
    UPGRADE_TASK_8(LowerCaseUserAttrValueUpgradeTask.class, 2021000010),
    UPGRADE_TASK_9(PasswordEncryptionUpgradeTask.class, 2023000000),
    UPGRADE_TASK_10(FieldTypeUpgradeTask.class, 2023000010);

    private final Class<?> upgradeTaskClass;

    private final int buildNumber;

    /**
     * Example: passing UserDnUpgradeTask.class returns 2018000030. The method reference below
     * resolves to the Lombok instance getter, not to this static overload, because this overload
     * takes a Class.
     */
    public static int getBuildNumber(Class<?> upgradeTaskClass) {
        return Arrays.stream(values())
                .filter(upgradeTaskBuildNumber -> withSameClassNames(upgradeTaskBuildNumber, upgradeTaskClass))
                .map(UpgradeTaskBuildNumber::getBuildNumber)
                .findFirst()
                .orElse(0);
    }

    /**
     * Because classes are compared by name, two Class objects with the same name from different
     * class loaders still match. A null class throws NullPointerException here.
     */
    private static boolean withSameClassNames(UpgradeTaskBuildNumber upgradeTaskBuildNumber, Class<?> upgradeTaskClass) {
        return upgradeTaskBuildNumber.getUpgradeTaskClass().getName().equals(upgradeTaskClass.getName());
    }
}
