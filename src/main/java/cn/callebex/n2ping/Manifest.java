/*
 * Declares one custom permission name constant, C2D_MESSAGE, under the app's package.
 */
package cn.callebex.n2ping;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="cn.callebex.n2ping.permission.C2D_MESSAGE";
    }
}
