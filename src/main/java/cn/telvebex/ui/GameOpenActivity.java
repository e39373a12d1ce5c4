package cn.telvebex.ui;

/**
 * Holds the music switch that the opening's question sets and GameInterface.isMusicEnabled reads.
 */
public class GameOpenActivity {

	public static boolean musicEnabled = false;
}
