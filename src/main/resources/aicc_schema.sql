CREATE TABLE IF NOT EXISTS t_aicc_service (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(255),
    fenable CHAR(1),
    fstatus CHAR(1),
    fmodeltype VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS t_aicc_instance (
    fid BIGINT PRIMARY KEY,
    fserviceid BIGINT,
    fenable CHAR(1),
    fstatus CHAR(1)
);
