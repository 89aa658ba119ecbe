package com.pedro.library;

public final class R {
  private R() {
  }

  public static final class attr {
    public static int aspectRatioMode = 2130903099;
    public static int isFlipHorizontal = 2130903634;
    public static int isFlipVertical = 2130903635;

    private attr() {
    }
  }

  public static final class id {
    public static int adjust = 2131230792;
    public static int fill = 2131230957;
    public static int none = 2131231106;

    private id() {
    }
  }

  public static final class styleable {
    /**
     * <p>Includes the following attributes:</p>
     * <table>
     * <colgroup align="left" />
     * <colgroup align="left" />
     * <tr><th>Attribute</th><th>Description</th></tr>
     * <tr><td><code>{@link #OpenGlView_aspectRatioMode com.pedro.library:aspectRatioMode}</code></td><td></td></tr>
     * <tr><td><code>{@link #OpenGlView_isFlipHorizontal com.pedro.library:isFlipHorizontal}</code></td><td></td></tr>
     * <tr><td><code>{@link #OpenGlView_isFlipVertical com.pedro.library:isFlipVertical}</code></td><td></td></tr>
     * </table>
     *
     * @see #OpenGlView_aspectRatioMode
     * @see #OpenGlView_isFlipHorizontal
     * @see #OpenGlView_isFlipVertical
     */
    public static int[] OpenGlView = { 2130903099, 2130903634, 2130903635 };

    /**
     * <p>This symbol is the offset where the {@link com.pedro.library.R.attr#aspectRatioMode}
     * attribute's value can be found in the {@link #OpenGlView} array.
     *
     * @attr name com.pedro.library:aspectRatioMode
     */
    public static int OpenGlView_aspectRatioMode = 0;

    /**
     * <p>This symbol is the offset where the {@link com.pedro.library.R.attr#isFlipHorizontal}
     * attribute's value can be found in the {@link #OpenGlView} array.
     *
     * @attr name com.pedro.library:isFlipHorizontal
     */
    public static int OpenGlView_isFlipHorizontal = 1;

    /**
     * <p>This symbol is the offset where the {@link com.pedro.library.R.attr#isFlipVertical}
     * attribute's value can be found in the {@link #OpenGlView} array.
     *
     * @attr name com.pedro.library:isFlipVertical
     */
    public static int OpenGlView_isFlipVertical = 2;

    private styleable() {
    }
  }
}
