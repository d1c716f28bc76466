package com.daltelix.lingxi;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int recording_channel_name = 0x7f09004e;
  }

  public static final class style {
    private style() {}

    public static int Theme_LingXi = 0x7f0a0008;

    public static int Theme_LingXi_Base = 0x7f0a0009;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f0c0000;

    public static int data_extraction_rules = 0x7f0c0001;

    public static int file_paths = 0x7f0c0002;
  }
}
