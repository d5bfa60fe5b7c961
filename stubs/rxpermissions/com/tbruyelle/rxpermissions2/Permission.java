/* Stand-in for RxPermissions (com.tbruyelle.rxpermissions2, not served by any Maven registry): the answer to a request. */
package com.tbruyelle.rxpermissions2;

/**
 * Unlike the library's Permission, equals and hashCode are not overridden here.
 */
public class Permission {

    /** The permission, or for a combined answer all of them joined by ", ". */
    public final String name;

    /** True when every permission is granted. */
    public final boolean granted;

    /** True when a denied permission may be asked again after explaining it (not "don't ask again"). */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }

    @Override
    public String toString() {
        return "Permission{name='" + name + "', granted=" + granted
                + ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale + '}';
    }
}
