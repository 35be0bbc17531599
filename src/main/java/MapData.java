/**
 * Static tables that GameCanvas.loadData fills and GameCore.buildState writes out.
 */
public final class MapData {
	public static byte[][] rowData;
	public static short[] shortData;
	public static byte[][] secondRowData;
	public static byte[][] thirdRowData;
	public static byte[][] fourthRowData;
	public int homeCode;
}
