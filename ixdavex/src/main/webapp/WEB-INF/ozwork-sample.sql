-- Sample rows for the H2 database that the README's start command makes from ozwork.sql.
-- H2 runs both scripts on every connection, so the rows are merged by key, not inserted again.
MERGE INTO Car (Maker, CarID, CarName) KEY (CarID) VALUES ('Alpha', 'A1', 'Alpha Roadster');
MERGE INTO Car (Maker, CarID, CarName) KEY (CarID) VALUES ('Alpha', 'A2', 'Alpha Wagon');
MERGE INTO Car (Maker, CarID, CarName) KEY (CarID) VALUES ('Beta', 'B1', 'Beta Coupe');
