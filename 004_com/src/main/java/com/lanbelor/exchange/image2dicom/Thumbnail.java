package com.lanbelor.exchange.image2dicom;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds small JPEG previews of images.
 */
public class Thumbnail
{
    private static final int MAX_ICON_HEIGHT = 128;
    private static final int MAX_ICON_WIDTH = 128;


    /**
     * Create a thumbnail image for the given {@link BufferedImage}-instance
     * with the dimension (MAX_ICON_WIDTH, MAX_ICON_HEIGHT).
     *
     * @param bi The {@link BufferedImage} to create a thumbnail from.
     * @return A ByteArray containing the thumbnail image in jpeg format (You have to use BufferedImage to convert them)
     * @exception Exception anyone during creation
     */
    public byte[] createThumbnail (BufferedImage bi) throws Exception
    {
        BufferedImage bi2 = rescaleImage (bi);

        ByteArrayOutputStream baos = new ByteArrayOutputStream ();

        ImageIO.write (bi2, "jpeg", baos);

        // Closing a ByteArrayOutputStream has no effect; the bytes stay available.
        baos.close ();

        bi2.flush ();

        return baos.toByteArray ();
    }


    /**
     * Create a new {@link BufferedImage}-instance with the dimension (MAX_ICON_WIDTH, MAX_ICON_HEIGHT).
     *
     * @param bi The {@link BufferedImage} to be rescaled.
     * @return Rescaled version of the passed {@link BufferedImage}-instance.
     */
    private BufferedImage rescaleImage (BufferedImage bi)
    {
        // Always exactly 128×128, whatever the source size, so non-square images are stretched
        // rather than letterboxed.
        BufferedImage bi2 = new BufferedImage (MAX_ICON_WIDTH, MAX_ICON_HEIGHT, BufferedImage.TYPE_INT_RGB);

        bi2.getGraphics ().drawImage (bi, 0, 0, MAX_ICON_WIDTH, MAX_ICON_HEIGHT, null);

        return bi2;
    }
}
