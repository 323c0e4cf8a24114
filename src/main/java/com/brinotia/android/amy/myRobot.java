package com.brinotia.android.amy;

public class myRobot {
    public void sendCommand(String input,
                        String output,
                        String carrier,
                        String frameSize) {
        // frameSize must parse as an int, or NumberFormatException is thrown. hop is half of it,
        // truncated; for example, "2048" gives "1024".
        int size = Integer.parseInt(frameSize);
        String hop = String.valueOf((int)(size * 0.5));
        String volume = "1.0";

        robotize("64",frameSize,hop,volume,input,carrier,output);
    }

    static {
        System.loadLibrary("amy");
    }

    private native int robotize(String bands,
                                     String frameSize,
                                     String hop,
                                     String volume,
                                     String input,
                                     String carrier,
                                     String output);

}
