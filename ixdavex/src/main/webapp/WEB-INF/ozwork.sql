-- Schema of the data source ozwork, which FXDataModuleServlet reads. IF NOT EXISTS lets H2 run it
-- on every connection.
CREATE TABLE IF NOT EXISTS Car (
    Maker   VARCHAR(50)  NOT NULL,
    CarID   VARCHAR(20)  NOT NULL PRIMARY KEY,
    CarName VARCHAR(100)
);
