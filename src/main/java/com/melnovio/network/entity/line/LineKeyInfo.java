/*
 * Holds a line's key material with an expiry in seconds; isExp compares it against the current
 * epoch second.
 */
package com.melnovio.network.entity.line;

import java.io.Serializable;
import java.util.Date;

import model.Copyable;

public class LineKeyInfo implements Serializable, Copyable {
  public String pub_key;
  public String secret;
  public Long exp;//秒

  public boolean isExp() {
    int now = (int) (new Date().getTime() / 1000L);
    return now > exp;
  }
}
