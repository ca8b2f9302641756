-- Schema of the archive's database (PostgreSQL): patients, their studies, series and instances,
-- the file locations that hold the instance files of a series, the forward orders, and the PIX
-- patients with their identifiers in their domains.
CREATE TABLE IF NOT EXISTS patient (
	pk BIGSERIAL PRIMARY KEY,
	pat_id VARCHAR(64) NOT NULL,
	pat_id_issuer VARCHAR(64) NOT NULL DEFAULT '',
	family_name VARCHAR(64),
	given_name VARCHAR(64),
	middle_name VARCHAR(64),
	pat_birthdate VARCHAR(8),
	pat_sex VARCHAR(16),
	UNIQUE (pat_id, pat_id_issuer)
);
CREATE TABLE IF NOT EXISTS study (
	pk BIGSERIAL PRIMARY KEY,
	patient_fk BIGINT NOT NULL REFERENCES patient(pk),
	study_iuid VARCHAR(64) NOT NULL UNIQUE,
	study_id VARCHAR(16),
	study_date VARCHAR(8),
	study_time VARCHAR(16),
	accession_no VARCHAR(16),
	study_desc VARCHAR(64),
	ref_physician VARCHAR(64),
	touched TIMESTAMP
);
CREATE TABLE IF NOT EXISTS series (
	pk BIGSERIAL PRIMARY KEY,
	study_fk BIGINT NOT NULL REFERENCES study(pk),
	series_iuid VARCHAR(64) NOT NULL UNIQUE,
	modality VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS file_location (
	pk BIGSERIAL PRIMARY KEY,
	series_fk BIGINT NOT NULL REFERENCES series(pk),
	dtype VARCHAR(16) NOT NULL,
	mnt VARCHAR(255) NOT NULL,
	path VARCHAR(255) NOT NULL,
	fl_name VARCHAR(64),
	url VARCHAR(255),
	touched TIMESTAMP,
	UNIQUE (series_fk, mnt, path)
);
CREATE TABLE IF NOT EXISTS instance (
	pk BIGSERIAL PRIMARY KEY,
	series_fk BIGINT NOT NULL REFERENCES series(pk),
	sop_iuid VARCHAR(64) NOT NULL UNIQUE,
	sop_cuid VARCHAR(64) NOT NULL,
	inst_no VARCHAR(12),
	tsuid VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS forward_order (
	pk BIGSERIAL PRIMARY KEY,
	forward_group VARCHAR(64) NOT NULL,
	forward_type VARCHAR(128) NOT NULL,
	order_status VARCHAR(64),
	error_status VARCHAR(64),
	last_err TEXT,
	retry INTEGER NOT NULL DEFAULT 0,
	active INTEGER NOT NULL DEFAULT 1,
	pat_uid VARCHAR(64),
	sty_uid VARCHAR(64),
	ser_uid VARCHAR(64),
	inst_cnt INTEGER NOT NULL DEFAULT 0,
	called VARCHAR(64),
	calling VARCHAR(64),
	destination VARCHAR(255),
	transaction_id VARCHAR(64),
	creation_node VARCHAR(64),
	data_file BYTEA,
	props TEXT,
	touched TIMESTAMP,
	service_cfg_name VARCHAR(255),
	creation_time BIGINT NOT NULL DEFAULT 0,
	uid VARCHAR(64)
);
CREATE TABLE IF NOT EXISTS identity_domain (
	pk BIGSERIAL PRIMARY KEY,
	auth_namespace_id VARCHAR(64),
	auth_universal_id VARCHAR(128),
	auth_universal_id_type VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS pix_patient (
	pk BIGSERIAL PRIMARY KEY,
	family_name VARCHAR(64),
	given_name VARCHAR(64),
	birthdate VARCHAR(8),
	sex VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS pix (
	pk BIGSERIAL PRIMARY KEY,
	patient_fk BIGINT NOT NULL REFERENCES pix_patient(pk),
	domain_fk BIGINT NOT NULL REFERENCES identity_domain(pk),
	patient_id VARCHAR(64) NOT NULL,
	patient_id_type VARCHAR(16)
);
