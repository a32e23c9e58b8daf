/* Stand-in for EasyPermissions (pub.devrel.easypermissions), which no registry serves: marks the no-argument
 * method EasyPermissions runs once every permission asked with this request code is granted. */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
