-- The tables and columns that the upgrade services' SQL names.
CREATE TABLE IF NOT EXISTS t_bid_project (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fbillstatus VARCHAR(1), fanswercomplete TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_bid_project_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_project_a (fid BIGINT PRIMARY KEY, fsubmittor BIGINT DEFAULT 0, fsubmittime TIMESTAMP, fbidbustalkdate TIMESTAMP, fbidopentype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_bid_adjustmentrecord (fname VARCHAR(255), fprojectid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bid_adjustmentrecord_l (flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_bidpublish (fid BIGINT PRIMARY KEY, fbidprojectid BIGINT, fansweringendtime TIMESTAMP, fbidbustalkdate TIMESTAMP, fbidopentype VARCHAR(50), fpublishtimes VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bid_bidopen (fid BIGINT PRIMARY KEY, fbidprojectid BIGINT, fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_bidopen_l (fpkid VARCHAR(16) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_bidevaluation (fid BIGINT PRIMARY KEY, fbidprojectid BIGINT, fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_bidevaluation_l (fpkid VARCHAR(16) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_onlinebideval (fid BIGINT PRIMARY KEY, fbidprojectid BIGINT, fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bid_onlinebideval_l (fpkid VARCHAR(16) PRIMARY KEY, fid BIGINT, flocaleid VARCHAR(10), fbidprojectname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_bidpay_refrenentity (fplaylistid BIGINT, frecordid BIGINT, fcombofield VARCHAR(2));
