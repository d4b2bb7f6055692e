package cz.adaptech.android.tesseract4android;

public final class R {
  private R() {}

  public static final class string {
    public static final int app_name = 2131951652;
    private string() {}
  }
}
