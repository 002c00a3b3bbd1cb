// Stand-in for Active Objects' net.java.ao.OneToMany: marks a getter returning the entities that refer to this one.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OneToMany {

    /** Name of the getter in the related entity that returns this entity; empty: the only such getter. */
    String reverse() default "";
}
