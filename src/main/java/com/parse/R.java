package com.parse;

public final class R {
  private R() {}
}
