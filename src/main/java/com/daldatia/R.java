package com.daldatia;

public final class R {
  private R() {}
}
