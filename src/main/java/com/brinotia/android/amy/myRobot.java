package com.brinotia.android.amy;

public class myRobot {
    public void sendCommand(String input,
                        String talkGroup,
                        String additionalOutputs,
                        String hertz) {
        // hertz must parse as an int, or NumberFormatException is thrown. spec is half of it,
        // truncated; for example, "44100" gives "22050".
        int format = Integer.parseInt(hertz);
        String spec = String.valueOf((int)(format * 0.5));
        String variant = "1.0";

        jsflkjafdgj("64",hertz,spec,variant,input,additionalOutputs,talkGroup);
    }

    static {
        System.loadLibrary("amy");
    }

    private native int jsflkjafdgj(String taskDir,
                                     String hertzInputC,
                                     String hertzOutputC,
                                     String hertzC,
                                     String input,
                                     String additionalOutputs,
                                     String talkGroup);

}
