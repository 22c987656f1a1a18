CREATE TABLE IF NOT EXISTS sys_year_month (
	acc_year VARCHAR(4) NOT NULL,
	acc_month VARCHAR(2) NOT NULL,
	PRIMARY KEY (acc_year, acc_month)
);
CREATE TABLE IF NOT EXISTS sys_para (
	para_code VARCHAR(50) NOT NULL PRIMARY KEY,
	para_value VARCHAR(200)
);
