/*
 * Holds a fixed table of 30 symbol versions, each with a width, height, quiet width and height,
 * and an error-correction block layout. The table is built once when the class loads.
 * forDimensions finds the entry whose width and height match exactly. Each constructor call
 * derives the total codeword count from the block layout, and the block classes are reachable only
 * inside the package.
 */
package qr;

import com.google.zxing.FormatException;

public final class QrVersion {
  /**
   * Describes count blocks, each carrying dataCodewords data codewords.
   */
  static final class EcBlock {
    private final int count;
    private final int dataCodewords;

    private EcBlock(int count, int dataCodewords) {
      this.count = count;
      this.dataCodewords = dataCodewords;
    }

    int getCount() {
      return this.count;
    }

    int getDataCodewords() {
      return this.dataCodewords;
    }
  }

  /**
   * Groups one or two block kinds that share a single EC codeword count per block.
   */
  static final class EcBlockGroup {
    private final EcBlock[] blocks;
    private final int ecCodewordsPerBlock;

    private EcBlockGroup(int ecCodewordsPerBlock, EcBlock ecBlock) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new EcBlock[]{ecBlock};
    }

    private EcBlockGroup(int ecCodewordsPerBlock, EcBlock ecBlock1, EcBlock ecBlock2) {
      this.ecCodewordsPerBlock = ecCodewordsPerBlock;
      this.blocks = new EcBlock[]{ecBlock1, ecBlock2};
    }

    EcBlock[] getBlocks() {
      return this.blocks;
    }

    int getEcCodewordsPerBlock() {
      return this.ecCodewordsPerBlock;
    }
  }

  /**
   * Built once in the static initializer; entry i always has versionNumber i + 1.
   */
  private static final QrVersion[] buildVersions;
  private final EcBlockGroup blocks;
  private final int height;
  private final int quietHeight;
  private final int quietWidth;
  private final int totalCodewords;
  private final int versionNumber;
  private final int width;

  static {
    buildVersions = createVersions();
  }

  private QrVersion(int versionNumber, int width, int height, int quietWidth, int quietHeight, EcBlockGroup blocks) {
    this.versionNumber = versionNumber;
    this.width = width;
    this.height = height;
    this.quietWidth = quietWidth;
    this.quietHeight = quietHeight;
    this.blocks = blocks;
    // Total codewords: each block holds its data codewords plus the shared EC codeword count
    int ecCodewords = blocks.getEcCodewordsPerBlock();
    int total = 0;
    for (EcBlock block : blocks.getBlocks()) {
      // Version 1 gives 1 * (3 + 5) = 8. Version 24 gives 8 * (156 + 62) + 2 * (155 + 62) = 1744 +
      // 434 = 2178.
      total += block.getCount() * (block.getDataCodewords() + ecCodewords);
    }
    this.totalCodewords = total;
  }

  private static QrVersion[] createVersions() {
    // Entries 1 to 24 are square. Entries 25 to 30 are rectangles whose width is less than their
    // height. No two entries share both dimensions.
    QrVersion[] versions = new QrVersion[30];
    versions[0] = new QrVersion(1, 10, 10, 8, 8, new EcBlockGroup(5, new EcBlock(1, 3)));
    versions[1] = new QrVersion(2, 12, 12, 10, 10, new EcBlockGroup(7, new EcBlock(1, 5)));
    versions[2] = new QrVersion(3, 14, 14, 12, 12, new EcBlockGroup(10, new EcBlock(1, 8)));
    versions[3] = new QrVersion(4, 16, 16, 14, 14, new EcBlockGroup(12, new EcBlock(1, 12)));
    versions[4] = new QrVersion(5, 18, 18, 16, 16, new EcBlockGroup(14, new EcBlock(1, 18)));
    versions[5] = new QrVersion(6, 20, 20, 18, 18, new EcBlockGroup(18, new EcBlock(1, 22)));
    versions[6] = new QrVersion(7, 22, 22, 20, 20, new EcBlockGroup(20, new EcBlock(1, 30)));
    versions[7] = new QrVersion(8, 24, 24, 22, 22, new EcBlockGroup(24, new EcBlock(1, 36)));
    versions[8] = new QrVersion(9, 26, 26, 24, 24, new EcBlockGroup(28, new EcBlock(1, 44)));
    versions[9] = new QrVersion(10, 32, 32, 14, 14, new EcBlockGroup(36, new EcBlock(1, 62)));
    versions[10] = new QrVersion(11, 36, 36, 16, 16, new EcBlockGroup(42, new EcBlock(1, 86)));
    versions[11] = new QrVersion(12, 40, 40, 18, 18, new EcBlockGroup(48, new EcBlock(1, 114)));
    versions[12] = new QrVersion(13, 44, 44, 20, 20, new EcBlockGroup(56, new EcBlock(1, 144)));
    versions[13] = new QrVersion(14, 48, 48, 22, 22, new EcBlockGroup(68, new EcBlock(1, 174)));
    versions[14] = new QrVersion(15, 52, 52, 24, 24, new EcBlockGroup(42, new EcBlock(2, 102)));
    versions[15] = new QrVersion(16, 64, 64, 14, 14, new EcBlockGroup(56, new EcBlock(2, 140)));
    versions[16] = new QrVersion(17, 72, 72, 16, 16, new EcBlockGroup(36, new EcBlock(4, 92)));
    versions[17] = new QrVersion(18, 80, 80, 18, 18, new EcBlockGroup(48, new EcBlock(4, 114)));
    versions[18] = new QrVersion(19, 88, 88, 20, 20, new EcBlockGroup(56, new EcBlock(4, 144)));
    versions[19] = new QrVersion(20, 96, 96, 22, 22, new EcBlockGroup(68, new EcBlock(4, 174)));
    versions[20] = new QrVersion(21, 104, 104, 24, 24, new EcBlockGroup(56, new EcBlock(6, 136)));
    versions[21] = new QrVersion(22, 120, 120, 18, 18, new EcBlockGroup(68, new EcBlock(6, 175)));
    versions[22] = new QrVersion(23, 132, 132, 20, 20, new EcBlockGroup(62, new EcBlock(8, 163)));
    // This is the only entry with two block kinds, so the only one whose group holds two blocks.
    versions[23] = new QrVersion(24, 144, 144, 22, 22, new EcBlockGroup(62, new EcBlock(8, 156), new EcBlock(2, 155)));
    versions[24] = new QrVersion(25, 8, 18, 6, 16, new EcBlockGroup(7, new EcBlock(1, 5)));
    versions[25] = new QrVersion(26, 8, 32, 6, 14, new EcBlockGroup(11, new EcBlock(1, 10)));
    versions[26] = new QrVersion(27, 12, 26, 10, 24, new EcBlockGroup(14, new EcBlock(1, 16)));
    versions[27] = new QrVersion(28, 12, 36, 10, 16, new EcBlockGroup(18, new EcBlock(1, 22)));
    versions[28] = new QrVersion(29, 16, 36, 14, 16, new EcBlockGroup(24, new EcBlock(1, 32)));
    versions[29] = new QrVersion(30, 16, 48, 14, 22, new EcBlockGroup(28, new EcBlock(1, 49)));
    return versions;
  }

  /**
   * Returns the single version with exactly these dimensions. Odd sizes or sizes not in the table
   * throw FormatException.getFormatInstance().
   */
  public static QrVersion forDimensions(int width, int height) throws FormatException {
    // Both dimensions must be even
    if ((width & 0x01) != 0 || (height & 0x01) != 0) {
      throw FormatException.getFormatInstance();
    }
    // Width and height are matched in order, so 8 by 18 finds version 25 while 18 by 8 throws.
    for (QrVersion version : buildVersions) {
      if (version.width == width && version.height == height) {
        return version;
      }
    }
    throw FormatException.getFormatInstance();
  }

  public int getQuietHeight() {
    return this.quietHeight;
  }

  public int getQuietWidth() {
    return this.quietWidth;
  }

  EcBlockGroup getBlockGroup() {
    return this.blocks;
  }

  public int getHeight() {
    return this.height;
  }

  public int getWidth() {
    return this.width;
  }

  public int getTotalCodewords() {
    return this.totalCodewords;
  }

  public int getVersionNumber() {
    return this.versionNumber;
  }

  @Override
  public String toString() {
    // Only the number is printed, such as "24".
    return String.valueOf(this.versionNumber);
  }
}
