/**
 * Converts a vector (x, y) to a whole degree from 0 to 359. The slope |y/x| is scaled by 1024 and
 * matched against the tangent table to get a first-quadrant angle, which is then mirrored into the
 * quadrant given by the signs of x and y.
 */
public final class Angle {
	// tan(deg) * 1024 for deg 0..89
	private static int[] tanTable;
	
	static {
		// cos(deg) * 1024 for deg 0..90, not used
		int[] t1={1024,1024,1023,1023,1022,1020,1018,1016,1014,1011,1008,1005,1002,998,994,989,984,979,974,968,962,956,949,943,935,928,920,912,904,896,887,878,868,859,849,839,828,818,807,796,784,773,761,749,737,724,711,698,685,672,658,644,630,616,602,587,573,558,543,527,512,496,481,465,449,433,416,400,384,367,350,333,316,299,282,265,248,230,213,195,178,160,143,125,107,89,71,54,36,18,0};
		Angle.tanTable=new int[]{0,18,36,54,72,90,108,126,144,162,181,199,218,236,255,274,294,313,333,353,373,393,414,435,456,477,499,522,544,568,591,615,640,665,691,717,744,772,800,829,859,890,922,955,989,1024,1060,1098,1137,1178,1220,1265,1311,1359,1409,1462,1518,1577,1639,1704,1774,1847,1926,2010,2100,2196,2300,2412,2534,2668,2813,2974,3152,3349,3571,3822,4107,4435,4818,5268,5807,6465,7286,8340,9743,11704,14644,19539,29324,58665};
	}
	
	public static int angleOf(int x, int y) {
		if (x==0) {
			if (y>=0) return 90;
			return 270;
		}
		// With x=10, y=10 the ratio is 1024, which matches entry 45, so the result is 45; x=-10
		// gives 135 and y=-10 gives 315.
		int ratio = Math.abs((y << 10) / x);
		for (int deg = 0; deg < 90; deg++) {
			// Takes the first degree whose tangent reaches the ratio, so a ratio of 19 falls
			// between 18 and 36 and gives 2.
			if (ratio <= tanTable[deg]) {
				if (y >= 0) {
					if (x > 0) return deg;
					return 180 - deg;
				}
				// The modulo keeps deg 0 below the axis at 0 rather than 360.
				if (x > 0) return (360 - deg) % 360;
				return 180 + deg;
			}
		}
		// Ratios above the 89-degree entry are treated as straight up or down.
		if (y>=0) return 90;
		return 270;
	}
	
}
