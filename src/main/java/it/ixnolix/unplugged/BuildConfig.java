package it.ixnolix.unplugged;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
