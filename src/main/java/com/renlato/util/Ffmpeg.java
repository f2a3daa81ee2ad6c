/*
 * Grabs one frame of a video as a small image by running the ffmpeg executable from the app's
 * package folder. It seeks to seekTime, writes one image2 frame to outputPath, and overwrites any
 * existing file. Failures are printed and logged, never thrown.
 */
package com.renlato.util;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.renlato.AppConfig;

public class Ffmpeg {

    private static Logger logger = Logger.getLogger(Ffmpeg.class);

    public static void start(String inputPath, String seekTime, String outputPath) {
        List<String> command = new ArrayList<String>();
        command.add(AppConfig.baseDir + File.separator + "package" + File.separator + "ffmpeg.exe");
        // With -ss placed before -i, ffmpeg seeks in the input before it decodes.
        command.add("-ss");
        command.add(seekTime);
        command.add("-i");
        command.add(inputPath);
        command.add("-s");
        command.add("128*72"); // 压缩视频分辨率
        command.add("-frames");
        command.add("1");
        command.add("-f");
        command.add("image2");
        command.add("-y");
        command.add(outputPath);


        try {
            ProcessBuilder builder = new ProcessBuilder();
            builder.command(command);
            // Merging stderr into stdout lets the single read loop drain all output, so ffmpeg
            // cannot stall on a full pipe. One dot is printed per chunk until the stream ends.
            builder.redirectErrorStream(true);
            Process p = builder.start();
            InputStream fis = p.getInputStream();
            byte[] b = new byte[1024];
            while (fis.read(b) != -1) {
                System.out.print(".");
            }
            System.out.println("");
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("视频截图失败！");
        }
    }

    public static void main(String[] args) {
        String path = "G:\\迅雷下载\\港囧.mp4";
    }

}
