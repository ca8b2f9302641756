package com.lanbelor.exchange.anonymization;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;

/**
 * Restores attributes from the (0400,0500) sequence, whose item carries CMS enveloped data, using
 * a private key loaded from the class path.
 */
public class DatasetDecrypter
{

	private DcmObjectFactory dof = DcmObjectFactory.getInstance();

	public DatasetDecrypter()
	{
		// Registers BouncyCastle so that getContent can request the provider by the name "BC".
		// Adding it again from a second instance leaves the provider list unchanged.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Decrypt attributes of the given dataset input stream
	 * 
	 * @param in - the given dataset input stream
	 * @return the dataset with decrypted attributes
	 * @throws Exception
	 */
	public Dataset decryptDataset(InputStream in) throws Exception
	{
		// A read failure is printed and rethrown, so nothing is decrypted from a partial dataset.
		Dataset dataset = dof.newDataset();
		try
		{
			dataset.readFile(in, FileFormat.DICOM_FILE, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			in.close();
		}
		return decryptDataset(dataset, getTianiPrivateKey());
	}
	
	/**
	 * Decrypt attributes of the given dataset
	 * 
	 * @param dataset - the given dataset
	 * @return the dataset with decrypted attributes
	 * @throws Exception
	 */
	public Dataset decryptDataset(Dataset dataset) throws Exception
	{
		return decryptDataset(dataset, getTianiPrivateKey());
	}

	/**
	 * Loads the private key
	 * 
	 * @return the private key
	 * @throws Exception
	 */
	public PrivateKey getTianiPrivateKey() throws Exception
	{
		// The resource is read on every call, so each decryption reloads the key.
		PEMParser reader = new PEMParser(new InputStreamReader(getInputStream("cert/SpiritPrivate")));
		Object pem_object = new JcaPEMKeyConverter().setProvider("BC").getKeyPair((PEMKeyPair) reader.readObject());
		reader.close();
		// The PEM resource must hold a key pair; any other object type fails this cast with
		// ClassCastException.
		KeyPair kp = (KeyPair) pem_object;
		return kp.getPrivate();
	}

	private InputStream getInputStream(String path)
	{
		InputStream in = null;
		// A null class loader means the bootstrap loader. In that branch the relative name is
		// resolved against this class's package; in the others it is resolved against the
		// class-path root. Null is returned when nothing is found.
		if (DatasetDecrypter.class.getClassLoader() == null)
		{
			in = DatasetDecrypter.class.getResourceAsStream(path);
		}
		else
		{
			in = DatasetDecrypter.class.getClassLoader().getResourceAsStream(path);
			if (in == null)
			{
				in = ClassLoader.getSystemResourceAsStream(path);
			}
		}
		return in;
	}

	/**
	 * Decrypt attributes of the given dataset
	 * 
	 * @param dataset - the given dataset
	 * @param priv - the private key
	 * @return the dataset with decrypted attributes
	 * @throws Exception
	 */
	public Dataset decryptDataset(Dataset dataset, PrivateKey priv) throws Exception
	{
		DcmElement encrypted_attributes = dataset.get(0x04000500); // (0400,0500)
		if (encrypted_attributes == null)
		{
			throw new Exception("No encrypted attributes sequence");
		}

		// Only the first item of the sequence is read.
		String transfer_syntax = encrypted_attributes.getItem().getString(0x04000510);
		ByteBuffer data = encrypted_attributes.getItem().getByteBuffer(0x04000520);

		if (data == null)
		{
			throw new Exception("No enveloped data");
		}

		// array() hands over the whole backing array, so the buffer must be array-backed and hold
		// exactly the CMS bytes.
		CMSEnvelopedData cms_enveloped_data = new CMSEnvelopedData(data.array());
		Dataset modified_attributes_sequence = getModifiedAttributeSequence(decryptEnvelopedData(cms_enveloped_data, priv), transfer_syntax);
		return setModifiedAttributes(dataset, modified_attributes_sequence);
	}

	/**
	 * Decrypt the given enveloped data with the given private key
	 * 
	 * @param cms_enveloped_data - the enveloped data
	 * @param privat_key - the private key
	 * @return decrypted enveloped data
	 * @throws Exception
	 */
	private byte[] decryptEnvelopedData(CMSEnvelopedData cms_enveloped_data, PrivateKey privat_key) throws Exception
	{
		RecipientInformationStore recipient_information_store = cms_enveloped_data.getRecipientInfos();
		Collection<RecipientInformation> c = recipient_information_store.getRecipients();
		Iterator<RecipientInformation> it = c.iterator();

		// Only the first recipient is tried; with no recipients, null is returned.
		if (it.hasNext())
		{
			RecipientInformation recipient_information = it.next();
			return recipient_information.getContent(new JceKeyTransEnvelopedRecipient(privat_key).setProvider("BC"));
		}
		return null;
	}

	/**
	 * Get the modified attributes sequence
	 * 
	 * @param serialized_dataset - the serialized dataset
	 * @param transfer_syntax - the transfer syntax uid
	 * @return the modified attributes sequence
	 * @throws Exception
	 */
	private Dataset getModifiedAttributeSequence(byte[] serialized_dataset, String transfer_syntax) throws Exception
	{
		Dataset modified_attributes = dof.newDataset();
		ByteArrayInputStream bais = new ByteArrayInputStream(serialized_dataset);
		// The decrypted bytes are parsed as a complete DICOM file, not as a bare dataset.
		modified_attributes.readFile(bais, FileFormat.DICOM_FILE, -1);
		return modified_attributes;
	}

	/**
	 * Set the modified attributes in the given dataset
	 * 
	 * @param original_dataset - the dataset which will be modified
	 * @param modified_attributes_sequence - the modified attributes sequence
	 * @return the modified dataset
	 * @throws Exception
	 */
	private Dataset setModifiedAttributes(Dataset original_dataset, Dataset modified_attributes_sequence) throws Exception
	{
		DcmElement modified_attributes = modified_attributes_sequence.get(0x04000550); // 0400,0550
		if (modified_attributes == null)
		{
			throw new Exception("No modified attributes");
		}

		// Entries come from the first item of (0400,0550) and overwrite values with the same tag
		// in the original dataset.
		Iterator<DcmElement> iterator = modified_attributes.getItem().iterator();
		while (iterator.hasNext())
		{
			DcmElement element = iterator.next();

			if (element.vr() != 0x5351) // VR "SQ"
			{
				// Plain values are carried over as strings; putXX lets the library pick the VR for
				// the tag.
				original_dataset.putXX(element.tag(), modified_attributes.getItem().getString(element.tag()));
			}
			else
			{
				// The sequence is replaced by a new one that holds the element's items.
				DcmElement sequence = original_dataset.putSQ(element.tag());
				for (int i = 0; i < element.vm(null); i++)
				{
					sequence.addItem(element.getItem(i));
				}
			}
		}
		
		return original_dataset;
	}

}
