/*
 * Turns a DICOM dataset into JPEG bytes. writeJpeg checks the transfer syntax in the file meta
 * info; for the listed compressed syntaxes it re-reads the source file and replaces the pixel data
 * with decoded bytes. The dataset is then rendered to a BufferedImage, and images whose first band
 * holds more than 8 bits per sample are redrawn into an 8-bit-per-channel RGB image before
 * encoding. writeImage encodes through ImageIOUtil and closes the caller's stream, and
 * getJpegImage collects that output in memory.
 */
package com.lanbelor.exchange.dicom2image;

import EDU.oswego.cs.dl.util.concurrent.FIFOSemaphore;
import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import com.lanbelor.generalpurpose.image.ImageIOUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.DcmParser;
import org.dcm4che.data.DcmParserFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.Tags;

public class Dicom2Jpeg
{
    /**
     * Library factories fetched once in the constructor; decompressImage uses them to build a
     * parser and an empty dataset for each file it decodes.
     */
    private DcmParserFactory parserFact;
    private DcmObjectFactory objFact;


    public Dicom2Jpeg ()
    {
        parserFact = DcmParserFactory.getInstance ();
        objFact = DcmObjectFactory.getInstance ();
    }


    /**
     * The stream is closed inside writeImage. Closing a ByteArrayOutputStream has no effect, so
     * toByteArray still returns whatever was written. Encoding errors are thrown to the caller.
     */
    public byte[] getJpegImage (Dataset ds, File file) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();

        writeJpeg (ds, file, baos);

        return baos.toByteArray ();
    }


    /**
     * Create JPEG from a given dataset.
     *
     * @param ds     dicom dataset
     * @param stream OutputStream
     */
    public void writeJpeg (Dataset ds, File file, OutputStream stream) throws Exception
    {
        // The file is read only on this branch, so it must be the same DICOM file that ds came
        // from. For other syntaxes the passed dataset is used as is and file is ignored.
        if (isCompressedImage (ds))
        {
            ds = decompressImage (file);
        }

        BufferedImage image = ds.toBufferedImage (0x1);


        // A 12-bit or 16-bit image, for example, has a sample size above 8 and is redrawn into
        // TYPE_INT_RGB, which holds 8 bits per channel. Images of 8 bits or less are encoded
        // unchanged.
        if (image.getSampleModel ().getSampleSize ()[0] <= 8)
            writeImage (image, stream);
        else
            writeImage (convertToSampleSize8 (image), stream);
    }


    private boolean isCompressedImage (Dataset ds)
    {
        // Any transfer syntax not matched below returns false, and the dataset is rendered as
        // parsed.
        String ts = ds.getFileMetaInfo ().getString (Tags.TransferSyntaxUID);

        if (ts.equals ("1.2.840.10008.1.2.4.90") || ts.equals ("1.2.840.10008.1.2.4.91"))
        {
            return true;
        }
        else if (ts.equals ("1.2.840.10008.1.2.4.50"))
        {
            return true;
        }
        else if (ts.equals ("1.2.840.10008.1.2.4.51") || ts.equals ("1.2.840.10008.1.2.4.70") || ts.equals ("1.2.840.10008.1.2.4.57") || ts.equals ("1.2.840.10008.1.2.4.80") || ts.equals ("1.2.840.10008.1.2.4.81"))
        {
            return true;
        }

        return false;
    }


    private Dataset decompressImage (File file) throws Exception
    {
        System.out.println ("decompress Image");

        FileImageInputStream fiis = new FileImageInputStream (file);
        try
        {
            DcmParser parser = parserFact.newDcmParser (fiis);
            Dataset ds = objFact.newDataset ();

            parser.setDcmHandler (ds.getDcmHandler ());
            // PixelData is given as the stop tag, so the header is read into ds through its
            // handler, and the pixel data is left for Decompress, which gets the same parser.
            parser.parseDcmFile (FileFormat.DICOM_FILE, Tags.PixelData);

            Decompress decompress = new Decompress (ds, parser);

            // The byte order handed to the decoder comes from the file's own transfer syntax.
            DcmEncodeParam enc = DcmEncodeParam.valueOf (ds.getFileMetaInfo ().getString (Tags.TransferSyntaxUID));


            ByteArrayOutputStream baos = new ByteArrayOutputStream ();

            Semaphore codecSemaphore = new FIFOSemaphore (1);

            decompress.decompress (enc.byteOrder, baos, codecSemaphore);
            baos.flush ();
            baos.close ();

            fiis.flush ();
            fiis.close ();

            // The decoded bytes replace PixelData, and the meta info is rewritten to a syntax
            // outside the compressed list, so the dataset no longer names the syntax it was read
            // with.
            ds.putOB (Tags.PixelData, baos.toByteArray ());
            ds.getFileMetaInfo ().putXX (Tags.TransferSyntaxUID, "1.2.840.10008.1.2.1");

            return ds;
        } catch (Exception e)
        {
            // On any failure the input file is closed, close errors are ignored, and the original
            // exception is rethrown.
            try
            {
                fiis.close ();
            } catch (Exception x)
            {
            }
            throw e;
        }
    }


    private BufferedImage convertToSampleSize8 (BufferedImage image)
    {
        // Drawing the source onto a new image of the same size lets Java2D convert its samples to
        // 8-bit RGB.
        BufferedImage bi = new BufferedImage (image.getWidth (null), image.getHeight (null), BufferedImage.TYPE_INT_RGB);

        bi.getGraphics ().drawImage (image, 0, 0, image.getWidth (null), image.getHeight (null), null);

        return bi;
    }


    /**
     * Always closes the stream, even when encoding fails. Failures are printed and rethrown.
     */
    private void writeImage (BufferedImage image, OutputStream stream)
    {
        ImageOutputStream ios = null;

        try
        {
            ImageIOUtil.encodeJPEG (stream, image, -1.0f);
        } catch (Exception e)
        {
            // Checked encoding errors are wrapped in an unchecked RuntimeException, which is why
            // this method declares no exceptions.
            e.printStackTrace ();
            throw new RuntimeException (e);
        } finally
        {
            try
            {
                if (ios != null) ios.close ();
                stream.close ();
            } catch (Exception x)
            {
            }
        }
    }
}
