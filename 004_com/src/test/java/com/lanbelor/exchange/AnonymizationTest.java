/*
 * Tests anonymization both through the command line mains and in process. One test runs
 * KeyGenerator's main in a temporary directory and copies the key files it leaves there into a
 * cert folder. It then writes four synthetic datasets and runs the encrypter and decrypter mains,
 * checking the files they write. Other tests call DataMapper, DatasetEncrypter and
 * DatasetDecrypter directly. Every dataset comes from dataset(n), whose values carry n, so a value
 * such as PID3 traces back to input 3.
 */
package com.lanbelor.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.exchange.anonymization.DataMapper;
import com.lanbelor.exchange.anonymization.DatasetDecrypter;
import com.lanbelor.exchange.anonymization.DatasetEncrypter;
import com.lanbelor.exchange.anonymization.KeyGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashSet;
import java.util.Set;

import org.dcm4che.data.Dataset;
import org.dcm4che.data.DcmEncodeParam;
import org.dcm4che.data.DcmObjectFactory;
import org.dcm4che.dict.Tags;
import org.dcm4che.dict.UIDs;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Keys from KeyGenerator, then the EncrypterTest, DecrypterTest and PseudonymTest mains on
 * datasets written at the file names they read.
 */
public class AnonymizationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a secondary capture dataset whose UIDs, name, ID and accession number carry n. For
	 * n=3 the SOP instance is 1.2.3.4.3.1, the study 1.2.3.4.3.2 and the referenced instance
	 * 1.2.3.4.3.4. Birth and study dates are the same for every n.
	 */
	public static Dataset dataset(int n) {
		Dataset ds = DcmObjectFactory.getInstance().newDataset();
		ds.putXX(Tags.SOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ds.putXX(Tags.SOPInstanceUID, "1.2.3.4." + n + ".1");
		ds.putXX(Tags.StudyInstanceUID, "1.2.3.4." + n + ".2");
		ds.putXX(Tags.SeriesInstanceUID, "1.2.3.4." + n + ".3");
		ds.putXX(Tags.PatientName, "Doe^Jane" + n);
		ds.putXX(Tags.PatientID, "PID" + n);
		ds.putXX(Tags.PatientBirthDate, "19720615");
		ds.putXX(Tags.StudyDate, "20050607");
		// The accession number sits in an item of the sequence 0x00400275, not at top level; the
		// assertions below check it there, so nested values are covered.
		ds.putSQ(0x00400275).addItem(DcmObjectFactory.getInstance().newDataset()).putXX(Tags.AccessionNumber, "ACC" + n);
		Dataset ref = DcmObjectFactory.getInstance().newDataset();
		ref.putXX(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ref.putXX(Tags.RefSOPInstanceUID, "1.2.3.4." + n + ".4");
		ds.putSQ(Tags.RefSOPSeq).addItem(ref);
		// The file meta info names implicit VR little endian, the same syntax that write encodes
		// with.
		return ds.setFileMetaInfo(DcmObjectFactory.getInstance().newFileMetaInfo(ds, UIDs.ImplicitVRLittleEndian));
	}

	public static void write(Dataset ds, File f) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		ds.writeFile(out, DcmEncodeParam.valueOf(UIDs.ImplicitVRLittleEndian));
		out.close();
	}

	@Test
	public void encryptAndDecryptWithGeneratedKeys() throws Exception {
		File dir = tmp.getRoot();
		// The Files.copy calls below depend on KeyGenerator's main having left both key files in
		// dir.
		Mains.java(dir, KeyGenerator.class);
		// The parent of the cert folder, cp, is the argument the encrypter and decrypter mains
		// get.
		File cert = tmp.newFolder("cp", "cert");
		Files.copy(new File(dir, "c:\\pu.key").toPath(), new File(cert, "SpiritPublic").toPath());
		Files.copy(new File(dir, "c:\\pr.key").toPath(), new File(cert, "SpiritPrivate").toPath());
		// Datasets 0 to 3 go to these names in order, and the assertions below expect the values
		// of dataset 3, the last input.
		String[] inputs = {"f:\\images\\1.2.392.200036.9125.9.0.251835966.1124122624.103676945.dcm",
				"f:\\images\\1.2.40.0.13.1.1.149.148.160.33.20060302143917171.32772",
				"f:\\images\\akh\\1.2.40.0.13.1.1.149.148.160.33.20060302143917171.32774",
				"f:\\images\\1.2.410.200010.20050419150803.21871.1.1"};
		for (int i = 0; i < inputs.length; i++) {
			write(dataset(i), new File(dir, inputs[i]));
		}

		Mains.java(dir, EncrypterTest.class, cert.getParent());
		File encrypted = new File(dir, "c:\\encrypted.dcm");
		Dataset enc = Mains.read(encrypted);
		// The encrypted file must have a name starting with "Anonym " and changed study and
		// referenced UIDs. It must have no birth date and no nested accession number, and must
		// have bytes at 0x04000520 inside an item of 0x04000500.
		assertTrue(enc.getString(Tags.PatientName).startsWith("Anonym "));
		assertNotEquals("1.2.3.4.3.2", enc.getString(Tags.StudyInstanceUID));
		assertNull(enc.getString(Tags.PatientBirthDate));
		assertNull(enc.get(0x00400275).getItem().getString(Tags.AccessionNumber));
		assertNotEquals("1.2.3.4.3.4", enc.get(Tags.RefSOPSeq).getItem().getString(Tags.RefSOPInstanceUID));
		assertNotNull(enc.get(0x04000500).getItem().getByteBuffer(0x04000520));
		// dcmdump must show that element with VR OB, which checks the file as written and not only
		// the dataset as parsed.
		assertTrue(Mains.tool(dir, "dcmdump", encrypted.getPath()).contains("(0400,0520) OB"));

		// The decrypter must restore every value of dataset 3 from the encrypted file, including
		// the nested accession number and the referenced UID.
		Mains.java(dir, DecrypterTest.class, cert.getParent());
		Dataset dec = Mains.read(new File(dir, "C:\\decrypted.dcm"));
		assertEquals("Doe^Jane3", dec.getString(Tags.PatientName));
		assertEquals("PID3", dec.getString(Tags.PatientID));
		assertEquals("19720615", dec.getString(Tags.PatientBirthDate));
		assertEquals("1.2.3.4.3.2", dec.getString(Tags.StudyInstanceUID));
		assertEquals("1.2.3.4.3.1", dec.getString(Tags.SOPInstanceUID));
		assertEquals("ACC3", dec.get(0x00400275).getItem().getString(Tags.AccessionNumber));
		assertEquals("1.2.3.4.3.4", dec.get(Tags.RefSOPSeq).getItem().getString(Tags.RefSOPInstanceUID));
	}

	/** Patients mapped in one millisecond get pseudonyms of their own; a patient seen again keeps his. */
	@Test
	public void distinctPatientsGetDistinctPseudonyms() {
		DataMapper mapper = DataMapper.getInstance();
		Set<String> names = new HashSet<String>();
		Set<String> ids = new HashSet<String>();
		// Twenty patients, 100 to 119, are mapped in a tight loop, so both sets must end with 20
		// distinct entries.
		for (int i = 100; i < 120; i++) {
			names.add(mapper.getPseudoPatientName(dataset(i)));
			ids.add(mapper.getPseudoPatientID(dataset(i)));
		}
		assertEquals(20, names.size());
		assertEquals(20, ids.size());
		// Mapping dataset 105 again must give a value already in each set.
		assertTrue(names.contains(mapper.getPseudoPatientName(dataset(105))));
		assertTrue(ids.contains(mapper.getPseudoPatientID(dataset(105))));
	}

	/** Every item of a sequence is encrypted, and decryption gives each back. */
	@Test
	public void everyItemOfASequenceIsEncrypted() throws Exception {
		Dataset ds = dataset(8);
		Dataset ref = DcmObjectFactory.getInstance().newDataset();
		ref.putXX(Tags.RefSOPClassUID, UIDs.SecondaryCaptureImageStorage);
		ref.putXX(Tags.RefSOPInstanceUID, "1.2.3.4.8.5");
		ds.get(Tags.RefSOPSeq).addItem(ref);
		// A fresh 2048-bit RSA pair is used in memory, with no key files.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();

		// Both sequence items must be kept and each must get a changed UID, not only the first.
		Dataset enc = new DatasetEncrypter().encryptDataset(ds, true, null, keys.getPublic());
		assertEquals(2, enc.get(Tags.RefSOPSeq).vm(null));
		assertNotEquals("1.2.3.4.8.4", enc.get(Tags.RefSOPSeq).getItem(0).getString(Tags.RefSOPInstanceUID));
		assertNotEquals("1.2.3.4.8.5", enc.get(Tags.RefSOPSeq).getItem(1).getString(Tags.RefSOPInstanceUID));

		Dataset dec = new DatasetDecrypter().decryptDataset(enc, keys.getPrivate());
		assertEquals("1.2.3.4.8.4", dec.get(Tags.RefSOPSeq).getItem(0).getString(Tags.RefSOPInstanceUID));
		assertEquals("1.2.3.4.8.5", dec.get(Tags.RefSOPSeq).getItem(1).getString(Tags.RefSOPInstanceUID));
	}

	/** A birth date without patient age and study date gives no age. */
	@Test
	public void birthDateWithoutStudyDate() {
		Dataset ds = dataset(9);
		ds.remove(Tags.StudyDate);
		// With the study date removed, the map must have no value under the key 1052688.
		assertNull(DataMapper.getInstance().map(ds).get("1052688"));
	}

	@Test
	public void pseudonymize() throws Exception {
		File dir = tmp.getRoot();
		// The input is written to the name PseudonymTest's main reads, and the result is read back
		// from pseudo.dcm.
		write(dataset(7), new File(dir, "c:\\dcm1.dcm"));
		Mains.java(dir, PseudonymTest.class);
		Dataset ds = Mains.read(new File(dir, "c:\\pseudo.dcm"));
		assertTrue(ds.getString(Tags.PatientName).startsWith("Anonym "));
		assertTrue(ds.getString(Tags.PatientID).startsWith("ID "));
		// Pseudonymization must give "Anonym " names, "ID " IDs and study UIDs under 2.25, and,
		// unlike encryption, it keeps the birth date.
		assertTrue(ds.getString(Tags.StudyInstanceUID).startsWith("2.25."));
		assertEquals("19720615", ds.getString(Tags.PatientBirthDate));
	}
}
