/*
 * Encodes a BufferedImage as JPEG with the first ImageIO writer registered for the format name
 * jpeg, setting an explicit quality only when one is given.
 */
package com.lanbelor.generalpurpose.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Image encoding helpers on javax.imageio.
 */
public class ImageIOUtil
{
    /**
     * Writes the image as JPEG.
     *
     * @param quality 0.0 to 1.0, or a negative value for the writer's default quality
     */
    public static void encodeJPEG (OutputStream stream, BufferedImage image, float quality) throws IOException
    {
        // next throws NoSuchElementException when no JPEG writer is installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName ("jpeg").next ();
        ImageWriteParam param = writer.getDefaultWriteParam ();
        // A negative quality leaves the writer's compression settings untouched; 0 is a valid
        // value, the lowest quality.
        if (quality >= 0)
        {
            param.setCompressionMode (ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality (quality);
        }
        ImageOutputStream ios = ImageIO.createImageOutputStream (stream);
        try
        {
            writer.setOutput (ios);
            writer.write (null, new IIOImage (image, null, null), param);
        }
        finally
        {
            // The writer is disposed and the image stream closed on every path. Closing the image
            // stream flushes its data but leaves the caller's stream open.
            writer.dispose ();
            ios.close ();
        }
    }
}
