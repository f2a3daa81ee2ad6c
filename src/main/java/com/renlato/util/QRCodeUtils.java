/*
 * Renders content as a PNG QR code of the given width and height with QRGen and wraps it in a
 * JavaFX ImageView.
 */
package com.renlato.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.glxn.qrgen.core.image.ImageType;
import net.glxn.qrgen.javase.QRCode;

public class QRCodeUtils {
	public static ImageView QRcode(String content,int width, int height){
		ByteArrayOutputStream stream =	QRCode.from(content).withSize(width,height).to(ImageType.PNG).stream();
		ByteArrayInputStream input = new ByteArrayInputStream(stream.toByteArray());
		ImageView	iv=new ImageView(new Image(input));
		//图片流关闭
		try {
			// Closing byte-array streams has no effect on their data, so the image is unaffected;
			// any IOException is ignored.
			if(stream!=null){
				stream.close();
			}
			if(input!=null){
				input.close();
			}
		} catch (IOException e) {
		}
		return iv;
	}
}
