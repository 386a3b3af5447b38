package cn.waps;

/** Test-only: sets the ad stand-in's points balance. */
public class Points {
	public static void set(int points) {
		AppConnect.points = points;
	}
}
