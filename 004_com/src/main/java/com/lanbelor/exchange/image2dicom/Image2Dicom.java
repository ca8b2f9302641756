/*
 * Builds Secondary Capture DICOM datasets from BufferedImages, either as new objects filled from a
 * table of patient and study strings or by swapping the pixel data of an existing dataset.
 * getImageData converts the image to 8-bit grayscale or interleaved RGB bytes. It records the
 * size, bit depth, samples per pixel and photometric code in instance fields, which
 * createImagePixelModule later reads, so it must run first. Each conversion also renders a
 * thumbnail kept for getThumbnail. Because this state lives in the instance, each conversion
 * overwrites what the previous one left.
 */
package com.lanbelor.exchange.image2dicom;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.util.Hashtable;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.dcm4che.util.UIDGenerator;

public class Image2Dicom
{
    /**
     * Pixel description set by getImageData and its helpers and read by createImagePixelModule;
     * these fields hold the values of the most recent conversion only.
     */
    private int image_columns;
    private int image_rows;

    private int image_planar_configuration;
    private int image_bits_allocated;
    private int image_bits_stored;
    private int image_high_bit;
    /**
     * Code mapped to text by createImagePixelModule: 0 MONOCHROME2, 1 MONOCHROME1, 2 RGB, 3
     * PALETTECOLOR, 4 HSV. The converters here set only 0 or 2.
     */
    private int image_photometric_interpretation;
    private int image_samples_per_pixel;

    /**
     * Written into the secondary capture equipment tags by createGeneralImageModule.
     */
    public static final String DEVICE_MANUFACTURER = "Tiani-Spirit";
    public static final String DEVICE_MODEL = "Tiani-Spirit Image2Dicom";
    public static final String VERSION = "1.0.0.0";

    private Thumbnail thumbnail_creator;

    /**
     * JPEG bytes of the thumbnail of the last converted image, or null before any conversion or
     * after a failed one.
     */
    private byte[] thumbnail = null;


    public Image2Dicom ()
    {
        thumbnail_creator = new Thumbnail ();
    }


    /**
     * Create a Dicom Image from a BufferedImage and a Hashtable with patient data.
     *
     * @param bi the image
     * @param patient_data
     * @param as_color
     * @return Dicom file content
     * @exception Exception anyone
     */
    public Dataset createDataset (BufferedImage bi, int image_nr, Hashtable<String, String> patient_data, boolean as_color) throws Exception
    {
        // The image is converted before createSCImage runs, so the pixel fields are set when the
        // pixel module is written.
        return createSCImage (getImageData (bi, as_color), image_nr, patient_data);
    }


    /**
     * Replace the pixel data of a Dicom Image with the data of a BufferedImage.
     *
     * @param original_ds some DICOM header tags
     * @param modified_image a BufferedImage containing the image data
     * @return Dicom file content
     * @exception Exception anyone
     */
    public Dataset createDataset (Dataset original_ds, BufferedImage modified_image) throws Exception
    {
        boolean as_color = true;
        // Only MONOCHROME1 and MONOCHROME2 select grayscale. A missing tag or any other value
        // keeps color, so the new pixels are stored as RGB.
        String pi = original_ds.getString (Tags.PhotometricInterpretation);

        if (pi != null)
        {
            if (pi.equals ("MONOCHROME1") || pi.equals ("MONOCHROME2"))
            {
                as_color = false;
            }
        }

        // Only the pixel and SOP common tags are written here; the patient, study and series tags
        // of original_ds stay, and the same object is changed and returned.
        createImagePixelModule (original_ds, getImageData (modified_image, as_color));
        // A fresh SOPInstanceUID is generated, so the result carries a new instance identity
        // rather than the original one.
        createSOPCommonModule (original_ds);

        return original_ds;
    }


    /**
     * Create a Dicom Image from a BufferedImage and a Hashtable with patient data.
     *
     * @param original_ds some DICOM header tags
     * @param bi the image
     * @param patient_data
     * @param as_color
     * @return Dicom file content
     * @exception Exception anyone
     */
    public Dataset createDataset (Dataset original_ds, BufferedImage bi, int image_nr, Hashtable<String, String> patient_data, boolean as_color) throws Exception
    {
        return createSCImage (original_ds, getImageData (bi, as_color), image_nr, patient_data);
    }


    /**
     * Returns a Thumbnail of the last created image.
     *
     * @return A thumbnail, or null, if not created.
     */
    public byte[] getThumbnail ()
    {
        return thumbnail;
    }


    private byte[] getImageData (BufferedImage image, boolean as_color) throws Exception
    {
        // A null image throws before any field is touched, so the fields keep the previous
        // conversion's values.
        if (image != null)
        {
            image_columns = image.getWidth (null);
            image_rows = image.getHeight (null);

			// Every conversion stores 8 bits per sample with high bit 7. Planar configuration 0
			// means the RGB samples are interleaved per pixel, matching the byte order produced by
			// convertIntArray2ByteArray.
			image_planar_configuration = 0;
            image_bits_allocated = 8;
            image_bits_stored = 8;
            image_high_bit = 7;

            if (as_color)
                return getColorImageData (image);
            else
                return getGrayscaleImageData (image);
        }
		else
        {
            throw new Exception ("No Image");
        }
    }


    private byte[] getGrayscaleImageData (BufferedImage image)
    {
        image_photometric_interpretation = 0;
        image_samples_per_pixel = 1;

        // Drawing into TYPE_BYTE_GRAY makes Java2D reduce any source to one byte per pixel, stored
        // row by row.
        BufferedImage bi = new BufferedImage (image.getWidth (null), image.getHeight (null), BufferedImage.TYPE_BYTE_GRAY);

        bi.getGraphics ().drawImage (image, 0, 0, image.getWidth (null), image.getHeight (null), null);

        createThumbnail (bi);

        // This is the new image's backing array of width times height bytes; for example, 640x480
        // gives 307200 bytes.
        return ((DataBufferByte)bi.getRaster ().getDataBuffer ()).getData ();
    }


    private byte[] getColorImageData (BufferedImage image)
    {
        image_photometric_interpretation = 2;
        image_samples_per_pixel = 3;

        // The thumbnail is taken from the source image as given, since no copy is made on the
        // color path.
        createThumbnail (image);

        // getRGB gives packed ARGB ints for any image type.
        return convertIntArray2ByteArray (image.getRGB (0, 0, image.getWidth (), image.getHeight (), null, 0, image.getWidth ()));
    }


    private void createThumbnail (BufferedImage image)
    {
        // Thumbnail failures are printed and caught, so an Exception from the thumbnail does not
        // stop the DICOM conversion.
        try
        {
            // On failure the thumbnail is cleared, so getThumbnail returns null.
            thumbnail = thumbnail_creator.createThumbnail (image);
        }
        catch (Exception x)
        {
            thumbnail = null;
            x.printStackTrace ();
        }
    }


    private byte[] convertIntArray2ByteArray (int[] int_data)
    {
        // Alpha is dropped, and each packed ARGB int becomes three bytes R, G, B. For 0xFF336699
        // the bytes are 0x33, 0x66, 0x99, and n pixels give 3n bytes.
        byte[] byte_data = new byte[int_data.length * 3];

        for (int i = 0; i < int_data.length; i++)
        {
            // Masking before the shift keeps the alpha byte out of the result, so each value lands
            // in 0 to 255 before the byte cast.
            byte_data[3 * i] = (byte)((int_data[i] & 0x00FF0000) >> 16);
            byte_data[3 * i + 1] = (byte)((int_data[i] & 0x0000FF00) >> 8);
            byte_data[3 * i + 2] = (byte)(int_data[i] & 0x000000FF);
        }

        return byte_data;
    }


    /**
     * Create Dataset
     *
     * @param image_data
     * @param patient_data
     * @return Dataset
     */
    private Dataset createSCImage (byte[] image_data, int image_nr, Hashtable<String, String> patient_data) throws Exception
    {
        // Starts from an empty dataset, which the overload below fills.
        DcmObjectFactory dof = DcmObjectFactory.getInstance ();
        Dataset dataset = dof.newDataset ();

        return createSCImage (dataset, image_data, image_nr, patient_data);
    }


    private Dataset createSCImage (Dataset dataset, byte[] image_data, int image_nr, Hashtable<String, String> patient_data) throws Exception
    {
        DcmObjectFactory dof = DcmObjectFactory.getInstance ();

        // Modules are filled in this order, and the pixel module inside createImageModule relies
        // on fields set by the earlier getImageData call.
        createPatientModule (dataset, patient_data);
        createStudyModule (dataset, patient_data);
        createSeriesModule (dataset, patient_data);
        createEquipmentModule (dataset);
        createImageModule (dataset, image_data, image_nr, patient_data);
        createSOPCommonModule (dataset);

        // File meta info is built last, from the finished dataset, and names Implicit VR Little
        // Endian as its transfer syntax.
        dataset.setFileMetaInfo (dof.newFileMetaInfo (dataset, UIDs.ImplicitVRLittleEndian));

        return dataset;
    }


    private void createPatientModule (Dataset dataset, Hashtable<String, String> patient_data) throws Exception
    {
        // Names are joined as last^first. Hashtable.get gives null for a missing key, and string
        // concatenation turns that into the text null.
        dataset.putXX (Tags.PatientName, patient_data.get ("patient_last_name") + "^" + patient_data.get ("patient_first_name"));
        dataset.putXX (Tags.PatientID, patient_data.get ("patient_id"));
        dataset.putXX (Tags.PatientBirthDate, patient_data.get ("patient_birthdate"));
        dataset.putXX (Tags.PatientSex, patient_data.get ("patient_sex"));
    }


    private void createStudyModule (Dataset dataset, Hashtable<String, String> patient_data) throws Exception
    {
        dataset.putXX (Tags.StudyInstanceUID, patient_data.get ("study_uid"));
        // StudyID is derived from the study UID, so a missing study_uid makes createStudyID throw
        // NullPointerException.
        dataset.putXX (Tags.StudyID, createStudyID (patient_data.get ("study_uid"), 12));
        dataset.putXX (Tags.StudyDate, patient_data.get ("study_date"));
        dataset.putXX (Tags.StudyTime, patient_data.get ("study_time"));
        dataset.putXX (Tags.ReferringPhysicianName, patient_data.get ("study_refering_doc"));
        dataset.putXX (Tags.AccessionNumber, patient_data.get ("accession_number"));
        dataset.putXX (Tags.StudyDescription, patient_data.get ("study_description"));
    }


    private String createStudyID (String study_uid, int length) throws Exception
    {
        // Shorter UIDs are kept whole. With length 12, 1.2.3 gives 10203, while 1.2.3.4.5.6.7.8
        // keeps its last 12 characters .3.4.5.6.7.8, giving 030405060708.
        if (study_uid.length () < length)
        {
            return study_uid.replace ('.', '0');
        }

        String id = study_uid.substring (study_uid.length () - length, study_uid.length ());

        return id.replace ('.', '0');
    }


    private void createSeriesModule (Dataset dataset, Hashtable<String, String> patient_data) throws Exception
    {
        dataset.putXX (Tags.Modality, patient_data.get ("modality"));
        dataset.putXX (Tags.StationName, patient_data.get ("station"));
        // Every dataset gets series number 1, and the series date and time copy the study values.
        dataset.putXX (Tags.SeriesNumber, "1");
        dataset.putXX (Tags.SeriesDate, patient_data.get ("study_date"));
        dataset.putXX (Tags.SeriesTime, patient_data.get ("study_time"));
        dataset.putXX (Tags.SeriesInstanceUID, patient_data.get ("series_uid"));
        dataset.putXX (Tags.Laterality, "");
        dataset.putXX (Tags.BodyPartExamined, "");
    }


    private void createEquipmentModule (Dataset dataset) throws Exception
    {
        // Conversion type DI is the only tag this module writes.
        dataset.putXX (Tags.ConversionType, "DI");
    }


    private void createImageModule (Dataset dataset, byte[] image_data, int image_nr, Hashtable<String, String> patient_data) throws Exception
    {
        createGeneralImageModule (dataset, image_nr, patient_data);
        createImagePixelModule (dataset, image_data);
    }


    private void createGeneralImageModule (Dataset dataset, int image_nr, Hashtable<String, String> patient_data) throws Exception
    {
        // Secondary capture device manufacturer, model name and software versions (0018,1016), (0018,1018), (0018,1019)
        dataset.putXX (1576982, DEVICE_MANUFACTURER);
        dataset.putXX (1576984, DEVICE_MODEL);
        dataset.putXX (1576985, VERSION);
        // The instance number is the caller's image_nr as decimal text, and the content date and
        // time reuse the study values.
        dataset.putXX (Tags.InstanceNumber, image_nr + "");
        dataset.putXX (Tags.ContentDate, patient_data.get ("study_date"));
        dataset.putXX (Tags.ContentTime, patient_data.get ("study_time"));
        dataset.putXX (Tags.PatientOrientation, "");
        dataset.putXX (Tags.ImageType, "SCI");
    }


    private void createImagePixelModule (Dataset dataset, byte[] image_data) throws Exception
    {
        // All numeric pixel values are written as decimal strings through putXX.
        dataset.putXX (Tags.SamplesPerPixel, "" + image_samples_per_pixel);

        // RGB is the fallback for any code outside 0 to 4.
        String photometrics = "RGB";

        if (image_photometric_interpretation == 0)
        {
            photometrics = "MONOCHROME2";
        }
		else if (image_photometric_interpretation == 1)
        {
            photometrics = "MONOCHROME1";
        }
		else if (image_photometric_interpretation == 2)
        {
            photometrics = "RGB";
        }
		else if (image_photometric_interpretation == 3)
        {
            photometrics = "PALETTECOLOR";
        }
		else if (image_photometric_interpretation == 4)
        {
            photometrics = "HSV";
        }

        dataset.putXX (Tags.Rows, "" + image_rows);
		dataset.putXX (Tags.Columns, "" + image_columns);

        dataset.putXX (Tags.BitsAllocated, "" + image_bits_allocated);
		dataset.putXX (Tags.BitsStored, "" + image_bits_stored);
        dataset.putXX (Tags.HighBit, "" + image_high_bit);
        // A value of 0 marks the samples as unsigned.
        dataset.putXX (Tags.PixelRepresentation, "0");

        dataset.putXX (Tags.PlanarConfiguration, "" + image_planar_configuration);
        dataset.putXX (Tags.PhotometricInterpretation, photometrics);
        // ByteBuffer.wrap shares the array rather than copying it, so the dataset holds the same
        // bytes that getImageData returned.
        dataset.putOB (Tags.PixelData, ByteBuffer.wrap (image_data));
    }


    private void createSOPCommonModule (Dataset dataset) throws Exception
    {
        // Every call sets Secondary Capture as the SOP class, a newly generated instance UID, and
        // ISO_IR 100 as the character set.
        dataset.putXX (Tags.SOPClassUID, UIDs.SecondaryCaptureImageStorage);
        dataset.putXX (Tags.SOPInstanceUID, UIDGenerator.getInstance ().createUID ());
        dataset.putXX (Tags.SpecificCharacterSet, "ISO_IR 100");
    }
}
