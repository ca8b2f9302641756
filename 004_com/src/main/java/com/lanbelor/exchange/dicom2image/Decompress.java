/*
 * Turns the encapsulated pixel data that the parser stands at into raw samples. Every item is read
 * as a fragment, and the first is set aside as the offset table. The rest are grouped into one
 * byte array per frame, each frame is decoded with ImageIO, and its samples are written pixel by
 * pixel. The grouping is one fragment per frame when the counts match; otherwise it follows the
 * offset table, or JPEG start markers when the table is empty. Decoding runs while a permit of the
 * caller's semaphore is held.
 */
package com.lanbelor.exchange.dicom2image;

import EDU.oswego.cs.dl.util.concurrent.Semaphore;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmParser;
import org.dcm4che.dict.Tags;

/**
 * Decodes encapsulated pixel data (PS3.5 A.4) with the image readers javax.imageio has, which
 * covers JPEG baseline. The parser must stand at the pixel data element; its fragments are read
 * from there, frame by frame, and written out uncompressed.
 */
public class Decompress
{
    private Dataset ds;
    private DcmParser parser;


    public Decompress (Dataset ds, DcmParser parser)
    {
        this.ds = ds;
        this.parser = parser;
    }


    public void decompress (ByteOrder byte_order, OutputStream out, Semaphore codec_semaphore) throws Exception
    {
        // A read length of -1 is the undefined length that encapsulated pixel data has, so native
        // pixel data with a defined length is refused here.
        if (parser.getReadTag () != Tags.PixelData || parser.getReadLength () != -1)
        {
            throw new IOException ("no encapsulated pixel data");
        }
        InputStream in = parser.getInputStream ();
        List<byte[]> fragments = new ArrayList<byte[]> ();
        // items (FFFE,E000) up to the sequence delimiter; the first holds the offset table
        while (readInt (in) == 0xE000FFFE)
        {
            fragments.add (in.readNBytes (readInt (in)));
        }
        // After the removal, the list holds only frame fragments, so its size can be compared with
        // the frame count.
        byte[] offsets = fragments.remove (0);

        int frames = ds.getInt (Tags.NumberOfFrames, 1);
        List<byte[]> encoded = new ArrayList<byte[]> ();
        // With N frames in N fragments, each fragment is a whole frame; for example, 3 frames in 3
        // fragments need neither the table nor markers.
        if (frames == fragments.size ())
        {
            encoded = fragments;
        }
        else
        {
            ByteArrayOutputStream all = new ByteArrayOutputStream ();
            // pos is the offset of the current item from the first fragment item, counting 8 bytes
            // of tag and length per item. With fragments of 100 and 60 bytes, the second item is
            // at 108, so a table entry of 108 starts frame 2. next is the index of the frame whose
            // start is looked for.
            long pos = 0;
            int next = 1;
            for (byte[] f : fragments)
            {
                // a new frame starts where the offset table points, or at a JPEG SOI marker if the table is empty
                boolean starts = offsets.length >= 4 * next + 4
                    ? pos == (readInt (new ByteArrayInputStream (offsets, 4 * next, 4)) & 0xFFFFFFFFL)
                    : offsets.length == 0 && all.size () > 0 && f.length > 1 && (f[0] & 0xFF) == 0xFF && (f[1] & 0xFF) == 0xD8;
                // A break needs next below frames, so at most frames-1 breaks happen and any later
                // start joins the last frame.
                if (next < frames && starts)
                {
                    encoded.add (all.toByteArray ());
                    all.reset ();
                    next++;
                }
                all.write (f);
                pos += 8 + f.length;
            }
            // The bytes gathered since the last break form the last frame.
            encoded.add (all.toByteArray ());
        }

        // The permit is taken only for decoding, after all fragments are read. Releasing it in
        // finally keeps a failed frame from holding it.
        codec_semaphore.acquire ();
        try
        {
            for (byte[] frame : encoded)
            {
                BufferedImage image = ImageIO.read (new ByteArrayInputStream (frame));
                // ImageIO.read returns null when no installed reader accepts the bytes.
                if (image == null)
                {
                    throw new IOException ("no decoder for transfer syntax " + ds.getFileMetaInfo ().getTransferSyntaxUID ());
                }
                // BitsAllocated defaults to 8 when absent.
                writePixels (image.getRaster (), ds.getInt (Tags.BitsAllocated, 8), byte_order, out);
            }
        }
        finally
        {
            codec_semaphore.release ();
        }
    }


    private void writePixels (Raster raster, int bits_allocated, ByteOrder byte_order, OutputStream out) throws IOException
    {
        for (int y = 0; y < raster.getHeight (); y++)
            for (int x = 0; x < raster.getWidth (); x++)
                for (int b = 0; b < raster.getNumBands (); b++)
                {
                    int v = raster.getSample (x, y, b);
                    // Up to 8 bits, one byte per sample is written, since OutputStream.write keeps
                    // only the low 8 bits. Above 8, two bytes are written in the requested order:
                    // v = 0x1234 gives 34 12 for little endian and 12 34 for big endian.
                    if (bits_allocated <= 8)
                        out.write (v);
                    else if (byte_order == ByteOrder.LITTLE_ENDIAN)
                    {
                        out.write (v);
                        out.write (v >> 8);
                    }
                    else
                    {
                        out.write (v >> 8);
                        out.write (v);
                    }
                }
    }


    private static int readInt (InputStream in) throws IOException
    {
        byte[] b = in.readNBytes (4);
        if (b.length < 4)
            throw new EOFException ();
        // Assembles the four bytes little endian: the bytes FE FF 00 E0 give 0xE000FFFE, the item
        // tag the loop above compares with.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }
}
