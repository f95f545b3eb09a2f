/*
 * Gives integer cosines for whole degrees from a 91-entry table covering 0 to 90 degrees, scaled
 * by 1000. normalize first reduces any angle to the range 0 to 359. cosine then folds that angle
 * into the first quadrant and applies the sign.
 */
package unnamed;

public final class TrigTable {
	private static final byte SQRT_TABLE[] = {
			0, 10, 14, 17, 20, 22, 24, 26, 28, 30, 32, 33, 35, 36,
	        37, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52,
	        53, 54, 55, 56, 57, 57, 58, 59, 60, 61, 62, 62, 63, 64,
	        65, 66, 66, 67, 68, 69, 69, 70, 71, 71, 72, 73, 73, 74,
	        75, 75, 76, 77, 77, 78, 79, 79, 80, 81, 81, 82, 82, 83,
	        84, 84, 85, 85, 86, 87, 87, 88, 88, 89, 89, 90, 91, 91,
	        92, 92, 93, 93, 94, 94, 95, 95, 96, 96, 97, 97, 98, 98,
	        99, 99,
	    };
	/** Cosine of 0 to 90 degrees, scaled by 1000. */
	private static final short COS_TABLE[] = {
			1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985,
	        982, 978, 974, 970, 966, 961, 956, 951, 946, 940, 934,
	        927, 921, 914, 906, 899, 891, 883, 875, 866, 857, 848,
	        839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731,
	        719, 707, 695, 682, 669, 656, 643, 629, 616, 602, 588,
	        574, 559, 545, 530, 515, 500, 485, 469, 454, 438, 423,
	        407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242,
	        225, 208, 191, 174, 156, 139, 122, 105, 87, 70, 52, 35,
	        17, 0,
	    };
    
	/** Returns the cosine of an angle in degrees, scaled by 1000. */
	public static int cosine(int degrees) {
		int sign = 1;
		
		int angle = normalize(degrees);
		// For example, 120 folds to 180 - 120 = 60 with sign -1, giving -500. 200 folds to 20 with
		// sign -1, giving -940. 300 folds to 360 - 300 = 60 with a positive sign, giving 500.
		if (angle > 90) {
			if (angle <= 180) {
				angle = 180 - angle;
				sign = -1;
			} else
			if (angle <= 270) {
				angle = angle - 180;
				sign = -1;
			} else {
				angle = 360 - angle;
			}
		} 
		
		int i = COS_TABLE[angle];
		if (sign < 0) {
			i = -i;
		}
		
		return i;
	}
	
	/**
	 * Adds or subtracts 360 one step at a time, so -30 gives 330 and 725 gives 5. Very large
	 * magnitudes take many loop passes.
	 */
	public static int normalize(int angle) {
		// normalize the angle, bring it between 0 and < 360:
		while (angle < 0) {
			angle += 360;
		}
		while (angle >= 360) {
			angle -= 360;
		}
		return angle;
	}

}
