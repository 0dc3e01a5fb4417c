// Stand-in for the AI SDK's text to speech parameters.
package com.qiniu.droid.rtc.ai.tts;

public class QNTTSParam {
    public enum Speaker {
        FEMALE("female"), MALE("male");

        public final String value;

        Speaker(String value) {
            this.value = value;
        }
    }

    public enum AudioEncoding {
        WAV("wav");

        public final String value;

        AudioEncoding(String value) {
            this.value = value;
        }
    }

    public String voice_id;
    public String text;
    public Speaker speaker = Speaker.FEMALE;
    public AudioEncoding audioEncoding = AudioEncoding.WAV;
    public int sampleRate = 16000;
    public int volume = 50;
    public int speed = 0;
}
