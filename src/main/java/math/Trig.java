/*
 * Fixed-point trigonometry on whole degrees with values scaled by 1024, plus a table-based square
 * root, reciprocals and an exact power-of-two log. The tables are static but are filled only by
 * the Trig constructor, so one instance must exist before sin, cos, tangent, atan2 or sqrt is
 * called. sin, cos and tangent fold any angle into 0..359 and index the tables; atan2 turns a
 * vector into such an angle through arcTable.
 */
package math;

public class Trig {
    // Sine of 0..90 degrees, scaled by 1024.
    public static short[] quarterSine = new short[]{
        0, 17, 36, 53, 72, 89, 108, 125, 142, 160,
        178, 196, 213, 230, 248, 265, 283, 299, 316, 334,
        350, 366, 384, 400, 417, 433, 448, 465, 480, 495,
        512, 527, 543, 558, 572, 588, 602, 616, 631, 644,
        658, 672, 685, 698, 712, 724, 736, 748, 761, 773,
        784, 795, 807, 818, 828, 838, 849, 859, 868, 877,
        887, 896, 904, 912, 920, 928, 935, 942, 949, 956,
        962, 968, 974, 979, 984, 989, 993, 997, 1001, 1005,
        1008, 1012, 1014, 1017, 1019, 1020, 1022, 1023, 1023, 1024,
        1024
    };
    public static short[] arcTable = new short[257];
    public static short[] sinTable;
    public static short[] cosTable;
    public static int[] tanTable;
    public static int[] reciprocalTable;
    private static short[] sqrtTable;

    public Trig() {
        initTrigTables();
        initReciprocals();
        initArcTable();
        initSqrtTable();
    }

    private static void initReciprocals() {
        reciprocalTable = new int[300];

        for (int i = 1; i < 300; i++) {
            // reciprocalTable[i] is 1/i in 16.16 fixed point; entry 0 stays 0.
            reciprocalTable[i] = 65536 / i;
        }
    }

    private static void initTrigTables() {
        sinTable = new short[360];
        cosTable = new short[360];
        tanTable = new int[360];

        for (int i = 0; i < 360; i++) {
            int sinValue = computeSin(i);
            int cosValue = computeCos(i);
            int tanValue;
            // At 90 and 270 degrees cosine is zero, so the tangent falls back to the sine scaled
            // by 1024 instead of dividing. At 45 degrees sine equals cosine and the value is
            // exactly 1024.
            if (cosValue == 0) {
                tanValue = sinValue << 10;
            } else {
                tanValue = (sinValue << 10) / cosValue;
            }

            sinTable[i] = (short) sinValue;
            cosTable[i] = (short) cosValue;
            tanTable[i] = tanValue;
        }
    }

    public static void initArcTable() {
        short arcValue = 0;
        // arcTable[i] gives a degree for the slope i / 256. The degree rises by one whenever i
        // passes the current degree's tangent brought to 256 scale by >> 2, so it climbs at most
        // one step per entry.
        int threshold = tangent(0);

        for (int i = 0; i <= 256; i++) {
            if (threshold < i) {
                arcValue++;
                threshold = tangent(arcValue) >> 2;
            }
            arcTable[i] = arcValue;
        }

    }

    public static int sin(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        int index = angle % 360;

        return sinTable[index];
    }

    public static int cos(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        int index = angle % 360;

        return cosTable[index];
    }

    public static int tangent(int angle) {
        while (angle < 0) {
            angle += 360;
        }

        int index = angle % 360;
        return tanTable[index];
    }

    private static int computeSin(int angle) {
        if (angle > 270) {
            // Each quadrant is reflected into the 0..90 quarter table: sin(200) reads
            // -quarterSine[20] and sin(100) reads quarterSine[80].
            return -quarterSine[90 - (angle - 270)];
        } else if (angle > 180) {
            return -quarterSine[angle - 180];
        } else if (angle > 90) {
            return quarterSine[90 - (angle - 90)];
        } else {
            return quarterSine[angle];
        }
    }

    private static int computeCos(int angle) {
        if (angle > 270) {
            return quarterSine[angle - 270];
        } else if (angle > 180) {
            return -quarterSine[90 - (angle - 180)];
        } else if (angle > 90) {
            return -quarterSine[angle - 90];
        } else {
            return quarterSine[90 - angle];
        }
    }

    public static int atan2(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        } else {
            int angle;
            // Each branch divides the smaller magnitude by the larger, keeping the arcTable index
            // within 0..256, and then places the angle by octant. Angles grow counter-clockwise
            // from +x, with negative y counted as up, so (1, -1) reads arcTable[256].
            if (y <= 0) {
                if (x > 0) {
                    if (x >= -y) {
                        angle = arcTable[(-y << 8) / x];
                    } else {
                        angle = 90 - arcTable[(x << 8) / -y];
                    }
                } else if (x <= y) {
                    angle = 180 - arcTable[(y << 8) / x];
                } else {
                    angle = 90 + arcTable[(x << 8) / y];
                }
            } else if (x >= 0) {
                if (x > y) {
                    angle = 360 - arcTable[(y << 8) / x];
                } else {
                    angle = 270 + arcTable[(x << 8) / y];
                }
            } else if (-x >= y) {
                angle = 180 + arcTable[(y << 8) / -x];
            } else {
                angle = 270 - arcTable[(-x << 8) / y];
            }

            if (angle == 360) {
                angle = 0;
            }

            return angle;
        }
    }

    public static int log2(int value) {
        // Returns the bit position only for an exact power of two (8 gives 3), -1 for any other
        // value, and 0 for both 0 and 1.
        if (value == 0) {
            return 0;
        } else {
            int bit = 0;

            for (int mask = 1; bit < 32; mask <<= 1) {
                if (value == mask) {
                    break;
                }
                ++bit;
            }

            if (bit == 32) {
                return -1;
            } else {
                return bit;
            }
        }
    }

    public static void initSqrtTable() {
        sqrtTable = new short[2048];
        // sqrtTable[n] is the smallest root with root * root >= n * 256, which is sqrt(n) scaled
        // by 16; n = 1 gives 16.
        int n = 0;
        int root = 0;
        int square = 0;
        int limit = 0;

        while (n < 2048) {
            for (; square < limit; square = root * root) {
                root++;
            }

            sqrtTable[n++] = (short) root;
            limit = n << 8;
        }

    }

    public static int sqrt(int value) {
        int shift = 0;
        // Dividing the value by 4 halves the root, so shift counts halvings until the value fits
        // the table. sqrt(10000) reduces to 625 with shift 2, reads 400 and returns 400 >> 2 =
        // 100.
        while (value >= 2048) {
            value >>= 2;
            shift++;
        }

        if (shift < 4) {
            return sqrtTable[value] >> 4 - shift;
        } else {
            return sqrtTable[value] << shift - 4;
        }
    }
}
