/*
 * Holds one custom permission name as a compile-time string constant.
 */
package co.mirenix.liveauction.app;

public final class Manifest {

  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="co.mirenix.app.permission.C2D_MESSAGE";
  }
}
