/*
 * Builder whose setters each store one value and return this for chaining. f then builds a qo0
 * from those values, the fixed a, and new mz0, sq2, y01 and io1 objects. Before building, f passes
 * d, e, f and g with their classes to s24.c, while b and c are passed on unchecked.
 */
package com.google.android.gms.internal.ads;

public final class oo0 implements vc1 {
  public em2 b;
  public gl2 c;
  public b81 d;
  public s11 e;
  public rc1 f;
  public vv0 g;
  public final ep0 a;

  @Override
  public final vc1 c(vv0 value) {
    this.g = value;
    return this;
  }

  @Override
  public final wc1 f() {
    s24.c(this.d, b81.class);
    s24.c(this.e, s11.class);
    s24.c(this.f, rc1.class);
    s24.c(this.g, vv0.class);
    return new qo0(this.a, this.g, this.f, new mz0(), new sq2(), new y01(), new io1(), this.d, this.e, d42.a(), null, this.b, this.c, null);
  }

  @Override
  public final vc1 h(rc1 value) {
    this.f = value;
    return this;
  }

  @Override
  public final vc1 i(s11 value) {
    this.e = value;
    return this;
  }

  @Override
  public final o11 j(gl2 value) {
    this.c = value;
    return this;
  }

  @Override
  public final vc1 p(b81 value) {
    this.d = value;
    return this;
  }

  @Override
  public final o11 r(em2 value) {
    this.b = value;
    return this;
  }

  public oo0(ep0 component, no0 marker) {
    this.a = component;
  }
}
