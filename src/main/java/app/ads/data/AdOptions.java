/*
 * Holds one fixed set of ad request options, made only through the nested Builder. Callers set
 * values with the chaining setters and then call build(), which passes the builder to the
 * constructor. The constructor copies each value through the builder's static read methods, so
 * later setter calls on the same builder do not change an AdOptions already built. Primitive
 * values are copied, while the VideoOptions reference is shared with the builder. Values never set
 * keep the builder's field defaults.
 */
package app.ads.data;

import media.VideoOptions;

public final class AdOptions {
  public final boolean clickToExpandRequested;
  public final int imageOrientation;
  public final int adChoicesPlacement;
  public final boolean startMuted;
  public final int mediaAspectRatio;
  public final VideoOptions videoOptions;
  public final boolean returnUrlsForImageAssets;

  /**
   * Reads every field from the builder as it is now. A builder left untouched yields
   * click-to-expand false, orientation -1, placement 0, start-muted false, aspect ratio 1, null
   * video options and URL return false.
   */
  public AdOptions(Builder builder) {
    this.clickToExpandRequested = Builder.readClickToExpandRequested(builder);
    this.imageOrientation = Builder.readImageOrientation(builder);
    this.adChoicesPlacement = Builder.readAdChoicesPlacement(builder);
    this.startMuted = Builder.readStartMuted(builder);
    this.mediaAspectRatio = Builder.readMediaAspectRatio(builder);
    this.videoOptions = Builder.readVideoOptions(builder);
    this.returnUrlsForImageAssets = Builder.readReturnUrlsForImageAssets(builder);
  }

  public int getMediaAspectRatio() {
    return this.mediaAspectRatio;
  }

  public int getImageOrientation() {
    return this.imageOrientation;
  }

  public int getAdChoicesPlacement() {
    return this.adChoicesPlacement;
  }

  public VideoOptions getVideoOptions() {
    return this.videoOptions;
  }

  public boolean isStartMuted() {
    return this.startMuted;
  }

  public boolean isClickToExpandRequested() {
    return this.clickToExpandRequested;
  }

  public final boolean isReturnUrlsForImageAssets() {
    return this.returnUrlsForImageAssets;
  }

  /**
   * Mutable collector of option values. Its fields are public, so they can also be assigned
   * directly without the setters.
   */
  public static final class Builder {
    public boolean clickToExpandRequested = false;
    public int imageOrientation = -1;
    public int adChoicesPlacement = 0;
    public boolean startMuted = false;
    public int mediaAspectRatio = 1;
    /**
     * Stays null unless setVideoOptions is called, so getVideoOptions on the built options returns
     * null by default.
     */
    public VideoOptions videoOptions;
    public boolean returnUrlsForImageAssets = false;

    public static int readMediaAspectRatio(Builder b) { return b.mediaAspectRatio; }
    public static int readImageOrientation(Builder b) { return b.imageOrientation; }
    public static int readAdChoicesPlacement(Builder b) { return b.adChoicesPlacement; }
    public static VideoOptions readVideoOptions(Builder b) { return b.videoOptions; }
    public static boolean readStartMuted(Builder b) { return b.startMuted; }
    public static boolean readClickToExpandRequested(Builder b) { return b.clickToExpandRequested; }
    public static boolean readReturnUrlsForImageAssets(Builder b) { return b.returnUrlsForImageAssets; }

    public Builder() { }

    /**
     * Each call makes a new AdOptions from the current values, so one builder can produce several
     * snapshots that differ.
     */
    public AdOptions build() {
      return new AdOptions(this);
    }

    public Builder setMediaAspectRatio(int mediaAspectRatio) {
      this.mediaAspectRatio = mediaAspectRatio;
      return this;
    }

    public Builder setImageOrientation(int imageOrientation) {
      this.imageOrientation = imageOrientation;
      return this;
    }

    public Builder setAdChoicesPlacement(int adChoicesPlacement) {
      this.adChoicesPlacement = adChoicesPlacement;
      return this;
    }

    public Builder setReturnUrlsForImageAssets(boolean returnUrlsForImageAssets) {
      this.returnUrlsForImageAssets = returnUrlsForImageAssets;
      return this;
    }

    public Builder setStartMuted(boolean startMuted) {
      this.startMuted = startMuted;
      return this;
    }

    public Builder setClickToExpandRequested(boolean clickToExpandRequested) {
      this.clickToExpandRequested = clickToExpandRequested;
      return this;
    }

    public Builder setVideoOptions(VideoOptions videoOptions) {
      this.videoOptions = videoOptions;
      return this;
    }
  }
}
