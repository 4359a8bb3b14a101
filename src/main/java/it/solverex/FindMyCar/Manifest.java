/*
 * Holds the package-scoped MAPS_RECEIVE permission name as a string constant.
 */
package it.solverex.FindMyCar;

public final class Manifest {

  public static final class permission {

    public static final String MAPS_RECEIVE = "it.solverex.FindMyCar.permission.MAPS_RECEIVE";
  }
}
