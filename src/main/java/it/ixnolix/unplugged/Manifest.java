/*
 * Exposes a single custom permission name as a compile-time string constant.
 */
package it.ixnolix.unplugged;

public final class Manifest {
  public final static class permission {
    /**
     * The value is the package name followed by a permission suffix.
     */
    public final static String C2D_MESSAGE = "it.ixnolix.unplugged.permission.C2D_MESSAGE";
  }
}
