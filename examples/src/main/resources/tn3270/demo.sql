-- The table of the example program DEMO (cc.heirloom.cobol.demo) when the TM Server runs with
-- provide-db-connection=true: one row a name it greeted, with the LTERM and user of its IO PCB.
CREATE TABLE IF NOT EXISTS DEMOLOG (LTERM VARCHAR(8) NOT NULL, USERID VARCHAR(8) NOT NULL, NAME VARCHAR(20) NOT NULL);
