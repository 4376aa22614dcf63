-- The table of the example file CUSTJDB (custjdb.xml): the key in CUSTNO, the whole record in DATA.
CREATE TABLE CUSTJDB (CUSTNO VARCHAR(5) PRIMARY KEY, DATA BYTEA NOT NULL);
