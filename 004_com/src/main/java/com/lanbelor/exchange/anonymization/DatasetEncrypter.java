package com.lanbelor.exchange.anonymization;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Iterator;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmElement;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.data.FileFormat;
import org.dcm4che.dict.UIDs;
import org.dcm4che.dict.VRs;

/**
 * Dataset encrypter for the SPIRIT project.
 */
public class DatasetEncrypter extends AnonymizationBase {

	private DcmObjectFactory dof = DcmObjectFactory.getInstance();

	/**
	 * Constructor of the DatasetEncrypter to encrypt a dataset for anonymization
	 */
	public DatasetEncrypter() {
		// Registers Bouncy Castle so the "BC" provider name used in encodeModifiedAttributes
		// resolves. Adding it again from a later instance has no effect, because the provider is
		// already installed.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Reads a dataset from the stream and encrypts it with the target public key.
	 * @param in InputStream with the data
	 * @param blank_original_data If TRUE the original data will be blanked out
	 * @param pseudo_data Pseudo data for the dataset
	 * @return The encrypted dataset
	 * @throws Exception
	 */
	public Dataset encryptDataset(InputStream in, boolean blank_original_data, Hashtable<String, String> pseudo_data)
			throws Exception {
		Dataset dataset = dof.newDataset();
		try {
			dataset.readFile(in, FileFormat.DICOM_FILE, -1);
		} catch (Exception e) {
			// A read failure is printed and rethrown, so nothing is encrypted from a partial
			// dataset.
			e.printStackTrace();
			throw e;
		} finally {
			in.close();
		}
		return encryptDataset(dataset, blank_original_data, pseudo_data);
	}

	/**
	 * Encrypts a dataset with the target public key.
	 * The encryption process creates modified attribute and encrypted attribute sequences in the dataset.
	 * @param dataset
	 * @param blank_original_data If TRUE the original data will be blanked out
	 * @param pseudo_data The pseudonymization data to overwrite the defined attributes for encryption.
	 * @return The encrypted dataset.
	 * @throws Exception
	 */
	public Dataset encryptDataset(Dataset dataset, boolean blank_original_data, Hashtable<String, String> pseudo_data)
			throws Exception {
		// Uses the public key bundled as a class path resource, not a key supplied by the caller.
		return encryptDataset(dataset, blank_original_data, pseudo_data, getTianiPublicKey());
	}

	/**
	 * Returns the public key needed for the encryption of the dataset
	 * @return The Spirit public key
	 * @throws Exception
	 */
	public PublicKey getTianiPublicKey() throws Exception {
		PEMParser reader = new PEMParser(new InputStreamReader(getInputStream("cert/SpiritPublic")));
		Object o = new JcaPEMKeyConverter().setProvider("BC").getPublicKey((SubjectPublicKeyInfo) reader.readObject());
		reader.close();
		// The PEM resource must hold an RSA public key. Any other object fails this cast with
		// ClassCastException.
		return (RSAPublicKey) o;
	}

	/**
	 * Returns the resource stream for the given path from the class loader.
	 */
	private InputStream getInputStream(String path) {
		InputStream in = null;
		// A null class loader means the bootstrap loader. Class.getResourceAsStream then resolves
		// the path relative to the DatasetDecrypter package.
		if (DatasetDecrypter.class.getClassLoader() == null) {
			in = DatasetDecrypter.class.getResourceAsStream(path);
		} else {
			in = DatasetDecrypter.class.getClassLoader().getResourceAsStream(path);
			// Falls back to the system class loader. Null is still returned if no loader finds the
			// path.
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(path);
			}
		}
		return in;
	}

	/**
	 * Encrypts the dataset by creating a modified attributes sequence containing the original attributes to be
	 * encrypted
	 * and an encrypted attributes sequence containing the encoded modified attributes.
	 * @param dataset The dataset to encrypt
	 * @param blank_original_data If TRUE the original data will be whiped out
	 * @param pseudo_data The pseudonymization data. See {@link AnonymizationBase}
	 * @param public_key The public key for encryption
	 * @return The encrypted dataset
	 * @throws Exception
	 */
	public Dataset encryptDataset(Dataset dataset, boolean blank_original_data, Hashtable<String, String> pseudo_data,
			PublicKey public_key) throws Exception {
		// (0400,0500) Encrypted Attributes Sequence
		DcmElement encrypted_attribute_sequence = dataset.putSQ(0x04000500);

		// getModifiedAttributes copies the original values before it overwrites them in the
		// dataset, so the copy must be built before anything else touches those tags.
		Dataset modified_attributes_sequence = dof.newDataset();
		// (0400,0550) Modified Attributes Sequence
		modified_attributes_sequence.putSQ(0x04000550).addItem(
				getModifiedAttributes(dataset, blank_original_data, pseudo_data));
		// The meta info must name the same transfer syntax that serializeModifiedAttributes
		// encodes with and that getEncryptedAttributes records in (0400,0510).
		modified_attributes_sequence.setFileMetaInfo(dof.newFileMetaInfo(modified_attributes_sequence,
				UIDs.ExplicitVRLittleEndian));

		byte[] s_ds = serializeModifiedAttributes(modified_attributes_sequence, UIDs.ExplicitVRLittleEndian);

		byte[] enveloped_data = encodeModifiedAttributes(s_ds, public_key);
		encrypted_attribute_sequence.addItem(getEncryptedAttributes(enveloped_data, UIDs.ExplicitVRLittleEndian));
		return dataset;
	}

	/**
	 * Gets the modified attributes subsequence from the dataset
	 * @param original_dataset The original dataset
	 * @param blank_original_data If TRUE the original data will be blanked out
	 * @param pseudo_data The pseudonymization data. See {@link AnonymizationBase}
	 * @return The dataset of innerSequence containing the modified attributes
	 * @throws Exception
	 */
	private Dataset getModifiedAttributes(Dataset original_dataset, boolean blank_original_data,
			Hashtable<String, String> pseudo_data) throws Exception {
		// Without caller-supplied values, the pseudonyms are derived from the dataset being
		// encrypted.
		if (pseudo_data == null) {
			pseudo_data = getPseudoData(original_dataset);
		}

		Dataset modified_attributes = dof.newDataset();
		encryptDefinedTags(original_dataset, blank_original_data, modified_attributes, pseudo_data);
		// This runs after encryptDefinedTags, and it skips only ENC_SEQ[0] and ENC_SEQ[1]. It
		// therefore needs ENC_SEQ to have at least two entries.
		encryptOtherSequences(original_dataset, blank_original_data, modified_attributes, pseudo_data);
		return modified_attributes;
	}

	/**
	 * Encrypts the defined tags
	 * @param original_dataset
	 * @param blank_original_data
	 * @param modified_attributes
	 * @param pseudo_data
	 */
	private void encryptDefinedTags(Dataset original_dataset, boolean blank_original_data, Dataset modified_attributes,
			Hashtable<String, String> pseudo_data) {
		// TAG
		encryptTags(original_dataset, blank_original_data, modified_attributes, pseudo_data);
		// UID
		encryptUIDs(original_dataset, blank_original_data, modified_attributes);
		// SEQ
		encryptSequences(original_dataset, blank_original_data, modified_attributes);
	}

	/**
	 * Encrypts the defined tags
	 * @param original_dataset
	 * @param blank_original_data
	 * @param modified_attributes
	 * @param pseudo_data
	 * @return TRUE if a tag was encrypted
	 */
	private boolean encryptTags(Dataset original_dataset, boolean blank_original_data, Dataset modified_attributes,
			Hashtable<String, String> pseudo_data) {
		boolean found_value = false;
		for (int i = 0; i < ENC_TAGS.length; i++) {
			int group_element = ENC_TAGS[i];
			String value;

			if ((value = original_dataset.getString(group_element)) != null) {
				found_value = true;
				// A null modified_attributes changes the dataset without recording the originals;
				// encryptOtherSequences relies on this.
				if (modified_attributes != null) {
					modified_attributes.putXX(group_element, value);
				}
				String v;
				// Pseudo data is keyed by the tag in decimal. For example, (0010,0010) =
				// 0x00100010 is looked up as "1048592". A pseudo value takes precedence over
				// blanking. With neither, the original value stays in place.
				if ((v = pseudo_data.get(group_element + "")) != null) {
					original_dataset.putXX(group_element, v);
				} else {
					if (blank_original_data) {
						original_dataset.putXX(group_element, ByteBuffer.wrap(new byte[0]));
					}
				}
			}
		}
		return found_value;
	}

	/**
	 * Encrypts the defined uids
	 * @param original_dataset
	 * @param blank_original_data
	 * @param modified_attributes
	 * @return TRUE if a uid was encrypted
	 */
	private boolean encryptUIDs(Dataset original_dataset, boolean blank_original_data, Dataset modified_attributes) {
		boolean found_value = false;
		for (int i = 0; i < ENC_UID.length; i++) {
			int group_element = ENC_UID[i];
			String value;

			// An empty string is not null, so a present but empty UID still counts as found and is
			// replaced.
			if ((value = original_dataset.getString(group_element)) != null) {
				found_value = true;
				if (modified_attributes != null) {
					modified_attributes.putXX(group_element, value);
				}
				// UIDs are always replaced with a mapped pseudo UID, whatever blank_original_data
				// says.
				String uid = getDataMapper().getPseudoUID(original_dataset, group_element);
				original_dataset.putXX(group_element, uid);
			}
		}
		return found_value;
	}

	/**
	 * Encrypts the defined tag sequences.
	 * @param original_dataset
	 * @param blank_original_data
	 * @param modified_attributes
	 */
	private void encryptSequences(Dataset original_dataset, boolean blank_original_data, Dataset modified_attributes) {
		for (int i = 0; i < ENC_SEQ.length; i++) {
			int group_element = ENC_SEQ[i];

			DcmElement element;
			if ((element = original_dataset.get(group_element)) != null) {
				// Only the first item of the sequence is copied. When blanking, the whole sequence
				// is reduced to one empty item.
				Dataset sequence = element.getItem();
				modified_attributes.putSQ(group_element).addItem(sequence);
				if (blank_original_data) {
					original_dataset.putSQ(group_element).addItem(dof.newDataset());
				}
			}
		}
	}

	/**
	 * Encrypts all other sequences in the original dataset. It ignores the defined sequences.
	 * @param original_dataset
	 * @param blank_original_data
	 * @param modified_attributes
	 * @param pseudo_data
	 */
	private void encryptOtherSequences(Dataset original_dataset, boolean blank_original_data,
			Dataset modified_attributes, Hashtable<String, String> pseudo_data) {
		DcmElement element;
		for (Iterator<DcmElement> it = original_dataset.iterator(); it.hasNext();) {
			element = it.next();
			if (element.vr() == VRs.SQ && element.tag() != ENC_SEQ[0] && element.tag() != ENC_SEQ[1]) {
				Dataset[] tmp_items = new Dataset[element.vm(null)];
				boolean found_value = false;
				for (int j = 0; j < tmp_items.length; j++) {
					Dataset sequence = element.getItem(j);
					if (sequence != null) {
						// The copy is taken before encryptTags mutates the item, so the modified
						// attributes keep the original values.
						Dataset tmp_ds = dof.newDataset();
						tmp_ds.putAll(sequence);
						tmp_items[j] = tmp_ds;
						if (encryptTags(sequence, blank_original_data, null, pseudo_data)
								| encryptUIDs(sequence, blank_original_data, null)) {
							found_value = true;
						}
					}
				}
				if (found_value) {
					DcmElement modified_sequence = modified_attributes.putSQ(element.tag());
					for (int j = 0; j < tmp_items.length; j++) {
						if (tmp_items[j] != null) {
							modified_sequence.addItem(tmp_items[j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Serializes the Modified Attributes dataset.
	 * @param modified_attributes_sequence
	 * @param transfer_syntax The transfer syntax used in modified attributes sequence.
	 * @return The serialized modified attributes sequence
	 * @throws Exception
	 */
	private byte[] serializeModifiedAttributes(Dataset modified_attributes_sequence, String transfer_syntax)
			throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The file meta info set by the caller makes writeFile produce a full DICOM file stream,
		// not a bare dataset.
		modified_attributes_sequence.writeFile(baos, DcmEncodeParam.valueOf(transfer_syntax));
		byte[] s_ds = baos.toByteArray();
		baos.close();
		return s_ds;
	}

	/**
	 * Encodes the Modified Attributes Sequence Serialized dataset (s_ds)
	 * @param serialized_modified_attributes
	 * @param public_key
	 * @return Byte array of the encoded s_ds
	 * @throws Exception
	 */
	private byte[] encodeModifiedAttributes(byte[] serialized_modified_attributes, PublicKey public_key)
			throws Exception {
		// add an AES128_CBC encryption
		CMSEnvelopedDataGenerator cms_enveloped_datagenerator = new CMSEnvelopedDataGenerator();
		// The recipient is identified by a fixed one-byte key identifier. The content key is
		// wrapped with this RSA public key.
		cms_enveloped_datagenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(new byte[1], public_key).setProvider("BC"));
		CMSEnvelopedData cms_enveloped_data = cms_enveloped_datagenerator.generate(
				new CMSProcessableByteArray(serialized_modified_attributes), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build());
		return cms_enveloped_data.getEncoded();
	}

	/**
	 * Gets the encrypted attribute dataset containting the encrypted modified attributes sequence.
	 * @param enveloped_data
	 * @param transfer_syntax
	 * @return The encrypted attribute dataset
	 * @throws Exception
	 */
	private Dataset getEncryptedAttributes(byte[] enveloped_data, String transfer_syntax) throws Exception {
		Dataset encrypted_attribute_dataset = dof.newDataset();
		// (0400,0510) Encrypted Content Transfer Syntax UID
		encrypted_attribute_dataset.putXX(0x04000510, transfer_syntax);
		// (0400,0520) Encrypted Content
		encrypted_attribute_dataset.putXX(0x04000520, ByteBuffer.wrap(enveloped_data));
		// (0400,0510) tells the reader which transfer syntax to use when decoding the decrypted
		// (0400,0520) content.
		return encrypted_attribute_dataset;
	}

}
