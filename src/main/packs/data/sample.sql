-- A small sample fair for the bundled data pack: two halls on a site map, twelve exhibitors,
-- themes in two levels, three days of talks (16-18 March 2027), persons, products, vehicles,
-- brands, jobs, press releases, licences, files, POI types and social links.
-- Servers named here (files, images, social pages) are this machine's stand-ins on port 18082.

-- maps: the site (M0) with the two halls as elements; each hall has its own map
INSERT INTO KARTEN (ID, NAME, PARENT_ID, PARENT_ELEMENT_ID, W, H, LAGEPLANVERWEIS, SPLASH_ID, BANNER_ID, BANNER_URL, NORTH, SOUTH, EAST, WEST, ROTATION, FLOOR) VALUES
 ('M0', 'Site', '-1', NULL, 1000, 600, NULL, NULL, NULL, NULL, 49.4200, 49.4150, 8.6800, 8.6700, 0, 0),
 ('M1', 'Hall 1', 'M0', 'KE-H1', 1000, 800, 'M0', NULL, NULL, NULL, 49.4195, 49.4160, 8.6745, 8.6705, 0, 0),
 ('M2', 'Hall 2', 'M0', 'KE-H2', 1000, 800, 'M0', NULL, NULL, NULL, 49.4195, 49.4160, 8.6795, 8.6755, 0, 0);

INSERT INTO KARTENELEMENTE (ID, KARTEN_ID, TYPE, X, Y, W, H, XCOORDS, YCOORDS, BGCOLOR, FGCOLOR) VALUES
 ('KE-H1', 'M0', 0, 50, 100, 400, 400, NULL, NULL, 'D6E4F0', '1F3A5F'),
 ('KE-H2', 'M0', 0, 550, 100, 400, 400, NULL, NULL, 'D6E4F0', '1F3A5F'),
 ('KE-1A10', 'M1', 0, 100, 100, 300, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-1A20', 'M1', 0, 500, 100, 300, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-1B10', 'M1', 0, 100, 450, 300, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-1B20', 'M1', 0, 500, 450, 100, 200, '500|800|800|650|500', '450|450|650|650|550', 'FFE7B3', '333333'),
 ('KE-2C10', 'M2', 0, 100, 100, 300, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-2C20', 'M2', 0, 500, 100, 300, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-2D10', 'M2', 0, 100, 450, 700, 200, NULL, NULL, 'FFE7B3', '333333'),
 ('KE-WC1', 'M1', 1001, 880, 700, 60, 60, NULL, NULL, 'B3D9FF', '003366'),
 ('KE-WC2', 'M2', 1001, 880, 700, 60, 60, NULL, NULL, 'B3D9FF', '003366'),
 ('KE-REST', 'M2', 1002, 880, 20, 80, 60, NULL, NULL, 'C8F0C8', '1E5A1E'),
 ('KE-PARK', 'M0', 20001, 420, 520, 160, 60, NULL, NULL, 'E0E0E0', '202020');

INSERT INTO POITYPEN (ID, NAME, ICON, TYPE, SUCHWORTLISTE) VALUES
 ('POI-WC', 'Toilets', 'poi_wc.png', 1001, 'WC|Restroom'),
 ('POI-REST', 'Restaurant', 'poi_restaurant.png', 1002, 'Food|Cafe'),
 ('POI-PARK', 'Parking', 'poi_parking.png', 20001, 'Car park');

INSERT INTO STAENDE (ID, NAME, HALLE, INFO, S_ORDER, FLAGS) VALUES
 ('S-1A10', 'A10', '1', 'Corner stand at the main entrance', '1-A10', 0),
 ('S-1A20', 'A20', '1', NULL, '1-A20', 0),
 ('S-1B10', 'B10', '1', NULL, '1-B10', 0),
 ('S-1B20', 'B20', '1', NULL, '1-B20', 0),
 ('S-2C10', 'C10', '2', NULL, '2-C10', 0),
 ('S-2C20', 'C20', '2', NULL, '2-C20', 0),
 ('S-2D10', 'D10', '2', 'Joint stand', '2-D10', 0);

INSERT INTO STAENDE_KARTENELEMENTE_REL (STAND_ID, KARTENELEMENT_ID) VALUES
 ('S-1A10', 'KE-1A10'), ('S-1A20', 'KE-1A20'), ('S-1B10', 'KE-1B10'), ('S-1B20', 'KE-1B20'),
 ('S-2C10', 'KE-2C10'), ('S-2C20', 'KE-2C20'), ('S-2D10', 'KE-2D10');

-- route graph: X/Y on one plane for both halls (hall 2 shifted by 1200), ORIGIN_* on the own map;
-- type 96 = entrances (start points of a round trip)
INSERT INTO KNOTEN (ID, NAME, TYPE, X, Y, ORIGIN_X, ORIGIN_Y, ORIGIN_MAP_ID, KARTENELEMENT_ID) VALUES
 ('N1-E', 'Entrance Hall 1', 96, 450, 780, 450, 780, 'M1', NULL),
 ('N1-C', NULL, 0, 450, 375, 450, 375, 'M1', NULL),
 ('N1-A10', NULL, 0, 250, 320, 250, 320, 'M1', 'KE-1A10'),
 ('N1-A20', NULL, 0, 650, 320, 650, 320, 'M1', 'KE-1A20'),
 ('N1-B10', NULL, 0, 250, 430, 250, 430, 'M1', 'KE-1B10'),
 ('N1-B20', NULL, 0, 650, 430, 650, 430, 'M1', 'KE-1B20'),
 ('N2-E', 'Entrance Hall 2', 96, 1650, 780, 450, 780, 'M2', NULL),
 ('N2-C', NULL, 0, 1650, 375, 450, 375, 'M2', NULL),
 ('N2-C10', NULL, 0, 1450, 320, 250, 320, 'M2', 'KE-2C10'),
 ('N2-C20', NULL, 0, 1850, 320, 650, 320, 'M2', 'KE-2C20'),
 ('N2-D10', NULL, 0, 1650, 430, 450, 430, 'M2', 'KE-2D10');

INSERT INTO KANTEN (ID, LENGTH, KNOTEN_1_ID, KNOTEN_2_ID) VALUES
 ('K1', 405, 'N1-E', 'N1-C'),
 ('K2', 211, 'N1-C', 'N1-A10'),
 ('K3', 211, 'N1-C', 'N1-A20'),
 ('K4', 211, 'N1-C', 'N1-B10'),
 ('K5', 211, 'N1-C', 'N1-B20'),
 ('K6', 1200, 'N1-E', 'N2-E'),
 ('K7', 405, 'N2-E', 'N2-C'),
 ('K8', 211, 'N2-C', 'N2-C10'),
 ('K9', 211, 'N2-C', 'N2-C20'),
 ('K10', 55, 'N2-C', 'N2-D10');

INSERT INTO BEACON_LOCATION (ID, KARTEN_ID, LATITUDE, LONGITUDE, POWER, MAJOR, MINOR, UUID) VALUES
 ('B1', 'M1', 49.4180, 8.6720, -59, '1', '1', 'f7826da6-4fa2-4e98-8024-bc5b71e0893e'),
 ('B2', 'M2', 49.4180, 8.6770, -59, '1', '2', 'f7826da6-4fa2-4e98-8024-bc5b71e0893e');

-- exhibitors (PERSISTENTE_ID = ID): F12 and F13 have a parent (F01); F09 and F10 exhibit on F01's stand, F08 on F07's
-- (HAUPTAUSSTELLER_ID, the main exhibitor naming itself);
-- F01 is featured through its ad words; F13 is also listed at the top level (FLAGS 2)
INSERT INTO FIRMEN (ID, PERSISTENTE_ID, NAME, S_ORDER, PARENT_ID, HAUPTAUSSTELLER_ID, FLAGS, SEGMENTE, HALLE, STAND, LISTENICON, LOGO, LOGO_VERSION,
  ADRESSE, PLZ, STADT, LAND, TELEFON, MOBILTELEFON, FAX, EMAIL, WEB, INFO, PROFIL, PROFILURL, SPLASH_ID, BILDER, BILDER_TEXTE, KEYVISUAL, KEYVISUAL_VERSION, SUCHWORTLISTE, ADWORDLISTE) VALUES
 ('F01', 'F01', 'Acme Coatings GmbH', 'ACME COATINGS GMBH', '-1', 'F01', 0, 3, '1|2', 'A10|C20', NULL, 'f01.png', '1',
  'Farbweg 1', '69115', 'Heidelberg', 'Germany', '+49 6221 100100', '+49 170 1001001', '+49 6221 100101', 'info@acme-coatings.example', 'http://localhost:18082/web/acme',
  'Liquid and powder coatings for industry.', 'Family business since 1952, 400 employees.', NULL, NULL, 'f01_1.png', 'Production line', NULL, NULL, 'Paint|Lacquer', 'coating'),
 ('F02', 'F02', 'Brilliant Paints Ltd', 'BRILLIANT PAINTS LTD', '-1', '-1', 0, 1, '1', 'A20', NULL, 'f02.png', '1',
  '12 Mill Street', 'M1 2AB', 'Manchester', 'United Kingdom', '+44 161 2000200', NULL, NULL, 'hello@brilliant.example', 'http://localhost:18082/web/brilliant',
  'Decorative and industrial paints.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F03', 'F03', 'Colorado Spray Systems Inc.', 'COLORADO SPRAY SYSTEMS INC.', '-1', '-1', 0, 0, '1', 'B10', NULL, 'f03.png', '1',
  '500 Blake Street', '80202', 'Denver', 'USA', '+1 303 5550100', NULL, NULL, 'sales@colorado-spray.example', 'http://localhost:18082/web/colorado',
  'Spray guns and pumps.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'Spray gun', NULL),
 ('F04', 'F04', 'Dura Finish AG', 'DURA FINISH AG', '-1', '-1', 0, 2, '1', 'B20', NULL, NULL, NULL,
  'Rheinweg 8', '4058', 'Basel', 'Switzerland', '+41 61 3000300', NULL, NULL, 'info@durafinish.example', NULL,
  'Pretreatment and cleaning.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F05', 'F05', 'Eco Lacquer BV', 'ECO LACQUER BV', '-1', '-1', 0, 0, '2', 'C10', NULL, 'f05.png', '1',
  'Oudegracht 20', '3511 AB', 'Utrecht', 'Netherlands', '+31 30 4000400', NULL, NULL, 'info@ecolacquer.example', NULL,
  'Water-based lacquers.', NULL, 'http://localhost:18083/profile/F05', NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F06', 'F06', 'Fine Powder Srl', 'FINE POWDER SRL', '-1', '-1', 0, 1, '2', 'C20', NULL, NULL, NULL,
  'Via Roma 5', '20121', 'Milano', 'Italy', '+39 02 5000500', NULL, NULL, 'info@finepowder.example', NULL,
  'Powder coatings in every colour.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F07', 'F07', 'Glossworks GmbH', 'GLOSSWORKS GMBH', '-1', 'F07', 0, 0, '2', 'D10', NULL, 'f07.png', '1',
  'Lackstrasse 3', '70173', 'Stuttgart', 'Germany', '+49 711 600600', NULL, NULL, 'info@glossworks.example', NULL,
  'Drying and curing ovens.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F08', 'F08', 'Hydro Primer Oy', 'HYDRO PRIMER OY', '-1', 'F07', 0, 0, '2', 'D10', NULL, NULL, NULL,
  'Hameenkatu 1', '33100', 'Tampere', 'Finland', '+358 3 7000700', NULL, NULL, 'info@hydroprimer.example', NULL,
  'Primers for metal and wood.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F09', 'F09', 'Inline Robotics SAS', 'INLINE ROBOTICS SAS', '-1', 'F01', 0, 1, '1', 'A10', NULL, NULL, NULL,
  '4 Rue de la Part-Dieu', '69003', 'Lyon', 'France', '+33 4 80008000', NULL, NULL, 'contact@inline-robotics.example', NULL,
  'Painting robots.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F10', 'F10', 'Jet Cure Systems GmbH', 'JET CURE SYSTEMS GMBH', '-1', 'F01', 0, 0, '1', 'A10', NULL, NULL, NULL,
  'Donaulaende 9', '4020', 'Linz', 'Austria', '+43 732 900900', NULL, NULL, 'office@jetcure.example', NULL,
  'UV curing.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F11', 'F11', 'Kappa Surface Lab', 'KAPPA SURFACE LAB', '-1', '-1', 0, 0, '1', 'A20', NULL, NULL, NULL,
  'Invalidenstrasse 10', '10115', 'Berlin', 'Germany', '+49 30 110110', NULL, NULL, 'lab@kappa.example', NULL,
  'Testing of surfaces.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F12', 'F12', 'Acme Coatings Service', 'ACME COATINGS SERVICE', 'F01', '-1', 0, 0, '1', 'A10', NULL, NULL, NULL,
  'Farbweg 1', '69115', 'Heidelberg', 'Germany', '+49 6221 100200', NULL, NULL, 'service@acme-coatings.example', NULL,
  'Service and spare parts of Acme Coatings.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL),
 ('F13', 'F13', 'Acme Powder Division', 'ACME POWDER DIVISION', 'F01', '-1', 2, 0, '2', 'C20', NULL, NULL, NULL,
  'Farbweg 2', '69115', 'Heidelberg', 'Germany', '+49 6221 100300', NULL, NULL, 'powder@acme-coatings.example', NULL,
  'Powder coatings of Acme Coatings.', NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL);

-- TYP 'HA' marks the main stand, S_ORDER '01' the first one
INSERT INTO FIRMEN_STAENDE_REL (FIRMA_ID, STAND_ID, TYP, S_ORDER) VALUES
 ('F01', 'S-1A10', 'HA', '01'), ('F01', 'S-2C20', NULL, '02'),
 ('F02', 'S-1A20', 'HA', '01'), ('F03', 'S-1B10', 'HA', '01'), ('F04', 'S-1B20', 'HA', '01'),
 ('F05', 'S-2C10', 'HA', '01'), ('F06', 'S-2C20', 'HA', '01'), ('F07', 'S-2D10', 'HA', '01'),
 ('F08', 'S-2D10', 'MA', '01'), ('F09', 'S-1A10', 'MA', '01'), ('F10', 'S-1A10', 'MA', '01'),
 ('F11', 'S-1A20', 'HA', '01'), ('F12', 'S-1A10', 'HA', '01'), ('F13', 'S-2C20', 'HA', '01');

INSERT INTO SOCIAL (E_TYP, E_ID, S_TYP, S_URL) VALUES
 ('F', 'F01', 'F', 'http://localhost:18082/social/facebook/acme'),
 ('F', 'F01', 'L', 'http://localhost:18082/social/linkedin/acme'),
 ('F', 'F01', 'Y', 'http://localhost:18082/social/youtube/acme'),
 ('F', 'F02', 'T', 'http://localhost:18082/social/twitter/brilliant'),
 ('F', 'F02', 'I', 'http://localhost:18082/social/instagram/brilliant');

-- themes: three subject trees, the job type/level trees and the segments (FIRMEN.SEGMENTE bit n-1 = SEGMENTn);
-- a theme's PERSISTENTE_ID is its ID, as the app looks themes up by either; FLAGS 32 marks the roots
-- that the filter dialog offers, each opening its sub-themes
INSERT INTO THEMEN (ID, PERSISTENTE_ID, TITEL, S_ORDER, PARENT_ID, ROOT_ID, FLAGS, HAT_FIRMEN, HAT_VORTRAEGE, HAT_PRODUKTE, HAT_FAHRZEUGE, HAT_JOBS, LOGO, BANNER_ID, BANNER_URL, TOUR_ID, FILTER_ID, SPLASH_ID) VALUES
 ('T1', 'T1', 'Coatings', '01', '-1', '-1', 32, 1, 1, 1, 1, 0, 't1.png', NULL, NULL, NULL, NULL, NULL),
 ('T11', 'T11', 'Liquid coatings', '01.01', 'T1', 'T1', 0, 1, 1, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T12', 'T12', 'Powder coatings', '01.02', 'T1', 'T1', 0, 1, 1, 1, 1, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T2', 'T2', 'Application technology', '02', '-1', '-1', 32, 1, 1, 1, 1, 0, 't2.png', NULL, NULL, NULL, NULL, NULL),
 ('T21', 'T21', 'Spray guns', '02.01', 'T2', 'T2', 0, 1, 1, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T22', 'T22', 'Painting robots', '02.02', 'T2', 'T2', 0, 1, 1, 0, 1, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T3', 'T3', 'Pretreatment and curing', '03', '-1', '-1', 32, 1, 1, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T31', 'T31', 'Drying and curing', '03.01', 'T3', 'T3', 0, 1, 1, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('T32', 'T32', 'Cleaning', '03.02', 'T3', 'T3', 0, 1, 0, 1, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.TYPE', 'JOB.TYPE', 'Job type', '10', '-1', '-1', 32, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.TYPE.FT', 'JOB.TYPE.FT', 'Full-time', '10.01', 'JOB.TYPE', 'JOB.TYPE', 0, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.TYPE.PT', 'JOB.TYPE.PT', 'Part-time', '10.02', 'JOB.TYPE', 'JOB.TYPE', 0, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.LVL', 'JOB.LVL', 'Career level', '11', '-1', '-1', 32, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.LVL.JR', 'JOB.LVL.JR', 'Junior', '11.01', 'JOB.LVL', 'JOB.LVL', 0, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('JOB.LVL.SR', 'JOB.LVL.SR', 'Senior', '11.02', 'JOB.LVL', 'JOB.LVL', 0, 0, 0, 0, 0, 1, NULL, NULL, NULL, NULL, NULL, NULL),
 ('SEGMENTE', 'SEGMENTE', 'Industries served', '20', '-1', '-1', 0, 1, 0, 0, 0, 0, NULL, NULL, NULL, NULL, NULL, NULL),
 ('SEGMENT1', 'SEGMENT1', 'Automotive', '20.01', 'SEGMENTE', 'SEGMENTE', 0, 1, 0, 0, 0, 0, 'segment1.png', NULL, NULL, NULL, NULL, NULL),
 ('SEGMENT2', 'SEGMENT2', 'Furniture', '20.02', 'SEGMENTE', 'SEGMENTE', 0, 1, 0, 0, 0, 0, 'segment2.png', NULL, NULL, NULL, NULL, NULL);

INSERT INTO FIRMEN_THEMEN_REL (FIRMA_ID, THEMA_ID, FLAGS, S_ORDER) VALUES
 ('F01', 'T1', 0, '01'), ('F01', 'T11', 0, '01'), ('F01', 'T12', 0, '02'),
 ('F02', 'T1', 0, '01'), ('F02', 'T11', 0, '01'),
 ('F03', 'T2', 0, '01'), ('F03', 'T21', 0, '01'),
 ('F04', 'T3', 0, '01'), ('F04', 'T32', 0, '01'),
 ('F05', 'T1', 0, '01'), ('F05', 'T11', 0, '01'),
 ('F06', 'T1', 0, '01'), ('F06', 'T12', 0, '01'),
 ('F07', 'T3', 0, '01'), ('F07', 'T31', 0, '01'),
 ('F08', 'T1', 0, '01'), ('F08', 'T11', 0, '01'),
 ('F09', 'T2', 0, '01'), ('F09', 'T22', 0, '01'),
 ('F10', 'T3', 0, '01'), ('F10', 'T31', 0, '01'),
 ('F11', 'T3', 0, '01'), ('F11', 'T32', 0, '01'),
 ('F12', 'T1', 0, '01'), ('F12', 'T11', 0, '01'),
 ('F13', 'T1', 0, '01'), ('F13', 'T12', 0, '01'),
 ('F01', 'SEGMENTE', 0, '01'), ('F01', 'SEGMENT1', 0, '01'), ('F01', 'SEGMENT2', 0, '02'), ('F02', 'SEGMENTE', 0, '01'), ('F02', 'SEGMENT1', 0, '01'),
 ('F04', 'SEGMENTE', 0, '01'), ('F04', 'SEGMENT2', 0, '01'), ('F06', 'SEGMENTE', 0, '01'), ('F06', 'SEGMENT1', 0, '01'), ('F09', 'SEGMENTE', 0, '01'), ('F09', 'SEGMENT1', 0, '01');

-- persons and their roles (ROLLE holds role letters)
INSERT INTO ROLLEN (ID, ANZEIGETEXT_SG, ANZEIGETEXT_PL, S_ORDER) VALUES
 ('A', 'Contact', 'Contacts', '01'),
 ('S', 'Speaker', 'Speakers', '02'),
 ('M', 'Moderator', 'Moderators', '03');

INSERT INTO PERSONEN (ID, ANZEIGENAME, VORNAME, NACHNAME, TITEL, POSITION, FIRMA, BILD, FLAGS, ADRESSE, PLZ, STADT, LAND, TELEFON, MOBILTELEFON, FAX, EMAIL, WEB, INFO) VALUES
 ('P01', 'Anna Berger', 'Anna', 'Berger', 'Dr.', 'Head of Research', 'Acme Coatings GmbH', 'p01.png', 0, 'Farbweg 1', '69115', 'Heidelberg', 'Germany', '+49 6221 100110', NULL, NULL, 'a.berger@acme-coatings.example', NULL, 'Chemist, works on low-emission coatings.'),
 ('P02', 'Brian Carter', 'Brian', 'Carter', NULL, 'Sales Manager', 'Brilliant Paints Ltd', NULL, 0, NULL, NULL, 'Manchester', 'United Kingdom', '+44 161 2000210', NULL, NULL, 'b.carter@brilliant.example', NULL, NULL),
 ('P03', 'Chiara Rossi', 'Chiara', 'Rossi', NULL, 'Application Engineer', 'Fine Powder Srl', 'p03.png', 0, NULL, NULL, 'Milano', 'Italy', NULL, NULL, NULL, 'c.rossi@finepowder.example', NULL, 'Powder application expert.'),
 ('P04', 'Daniel Meier', 'Daniel', 'Meier', 'Prof.', 'Professor of Surface Technology', 'Kappa Surface Lab', NULL, 0, NULL, NULL, 'Berlin', 'Germany', NULL, NULL, NULL, 'd.meier@kappa.example', NULL, NULL),
 ('P05', 'Eva Lindqvist', 'Eva', 'Lindqvist', NULL, 'CEO', 'Hydro Primer Oy', NULL, 0, NULL, NULL, 'Tampere', 'Finland', NULL, NULL, NULL, 'e.lindqvist@hydroprimer.example', NULL, NULL),
 ('P06', 'Frank Wagner', 'Frank', 'Wagner', NULL, 'HR Manager', 'Glossworks GmbH', NULL, 0, NULL, NULL, 'Stuttgart', 'Germany', '+49 711 600610', NULL, NULL, 'jobs@glossworks.example', NULL, NULL),
 ('P07', 'Greta Hoffmann', 'Greta', 'Hoffmann', NULL, 'Key Account Manager', 'Acme Coatings GmbH', NULL, 0, 'Farbweg 1', '69115', 'Heidelberg', 'Germany', '+49 6221 100120', '+49 170 1001002', NULL, 'g.hoffmann@acme-coatings.example', NULL, NULL);

INSERT INTO FIRMEN_PERSONEN_REL (FIRMA_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
 ('F01', 'P01', 'A', '01'), ('F01', 'P07', 'A', '02'), ('F02', 'P02', 'A', '01'), ('F06', 'P03', 'A', '01'),
 ('F11', 'P04', 'A', '01'), ('F08', 'P05', 'A', '01'), ('F07', 'P06', 'A', '01');

-- talks over three days; TK03 has two sub-talks; TK02 takes a comment with its rating (FLAGS 32); TK01 has a voting button (FLAGS 128); INFO_LANG is the long text; FARBE holds 6 hex digits
INSERT INTO VORTRAEGE (ID, TITEL, UNTERTITEL, S_ORDER, PARENT_ID, FLAGS, BEGINN, ENDE, KATEGORIE, FARBE, ORT, HALLE, STAND, LOGO, MAX_TEILNEHMER, SUCHWORTLISTE, SPONSOR,
  ADRESSE, PLZ, STADT, LAND, INFO, INFO_LANG, SPLASH_ID) VALUES
 ('TK01', 'Opening keynote: the future of coatings', 'Welcome to the fair', '01', '-1', 128, '2027-03-16 09:30:00', '2027-03-16 10:30:00', 'Keynote', '1F5FA8', 'Forum Hall 1', '1', 'A10', 'tk01.png', 300, 'Keynote|Opening', 'Acme Coatings GmbH',
  NULL, NULL, NULL, NULL, 'Where industrial coating is heading in the next ten years.', 'The keynote looks at low-emission chemistry, faster curing and digital paint shops, and at what they mean for coaters of every size.', NULL),
 ('TK02', 'Powder coating on wood', NULL, '02', '-1', 32, '2027-03-16 11:00:00', '2027-03-16 11:45:00', 'Forum', 'E07B00', 'Forum Hall 2', '2', 'C20', NULL, 80, 'Powder|Wood', NULL,
  NULL, NULL, NULL, NULL, 'New powders that cure at low temperature.', NULL, NULL),
 ('TK03', 'Workshop: spray gun set-up', 'Hands-on session', '03', '-1', 0, '2027-03-16 14:00:00', '2027-03-16 16:00:00', 'Workshop', '2E8B57', 'Stand B10', '1', 'B10', NULL, 20, 'Spray gun|Workshop', NULL,
  NULL, NULL, NULL, NULL, 'Setting up nozzles, air pressure and flow.', NULL, NULL),
 ('TK03.1', 'Nozzles and air caps', NULL, '03.1', 'TK03', 0, '2027-03-16 14:00:00', '2027-03-16 15:00:00', 'Workshop', '2E8B57', 'Stand B10', '1', 'B10', NULL, 20, NULL, NULL,
  NULL, NULL, NULL, NULL, 'Part one of the workshop.', NULL, NULL),
 ('TK03.2', 'Pressure and flow', NULL, '03.2', 'TK03', 0, '2027-03-16 15:00:00', '2027-03-16 16:00:00', 'Workshop', '2E8B57', 'Stand B10', '1', 'B10', NULL, 20, NULL, NULL,
  NULL, NULL, NULL, NULL, 'Part two of the workshop.', NULL, NULL),
 ('TK04', 'Robots in the paint shop', NULL, '04', '-1', 0, '2027-03-17 10:00:00', '2027-03-17 10:45:00', 'Forum', 'E07B00', 'Forum Hall 1', '1', 'A10', NULL, 80, 'Robot|Automation', NULL,
  NULL, NULL, NULL, NULL, 'Painting robots for small batches.', NULL, NULL),
 ('TK05', 'Water-based lacquers in practice', NULL, '05', '-1', 0, '2027-03-17 13:00:00', '2027-03-17 13:45:00', 'Forum', 'E07B00', 'Forum Hall 2', '2', 'C10', NULL, 80, 'Lacquer', NULL,
  NULL, NULL, NULL, NULL, 'Experience from three years of production.', NULL, NULL),
 ('TK06', 'Panel: curing with less energy', NULL, '06', '-1', 0, '2027-03-17 15:00:00', '2027-03-17 16:00:00', 'Panel', '8B2E8B', 'Forum Hall 2', '2', 'D10', NULL, 120, 'Curing|Energy', 'Glossworks GmbH',
  NULL, NULL, NULL, NULL, 'Ovens, UV and infrared compared.', NULL, NULL),
 ('TK07', 'Surface testing made simple', NULL, '07', '-1', 0, '2027-03-18 10:00:00', '2027-03-18 10:45:00', 'Forum', 'E07B00', 'Forum Hall 1', '1', 'A20', NULL, 80, 'Testing', NULL,
  NULL, NULL, NULL, NULL, 'Adhesion, gloss and thickness tests.', NULL, NULL),
 ('TK08', 'Closing session and awards', NULL, '08', '-1', 0, '2027-03-18 15:00:00', '2027-03-18 16:00:00', 'Keynote', '1F5FA8', 'Forum Hall 1', '1', 'A10', NULL, 300, 'Award', NULL,
  NULL, NULL, NULL, NULL, 'The innovation awards of the fair.', NULL, NULL);

INSERT INTO VORTRAEGE_STAENDE_REL (VORTRAG_ID, STAND_ID) VALUES
 ('TK01', 'S-1A10'), ('TK02', 'S-2C20'), ('TK03', 'S-1B10'), ('TK04', 'S-1A10'),
 ('TK05', 'S-2C10'), ('TK06', 'S-2D10'), ('TK07', 'S-1A20'), ('TK08', 'S-1A10');

INSERT INTO VORTRAEGE_THEMEN_REL (VORTRAG_ID, THEMA_ID) VALUES
 ('TK01', 'T1'), ('TK01', 'T11'), ('TK02', 'T1'), ('TK02', 'T12'), ('TK03', 'T2'), ('TK03', 'T21'),
 ('TK04', 'T2'), ('TK04', 'T22'), ('TK05', 'T1'), ('TK05', 'T11'), ('TK06', 'T3'), ('TK06', 'T31'),
 ('TK07', 'T3'), ('TK07', 'T32'), ('TK08', 'T1');

INSERT INTO FIRMEN_VORTRAEGE_REL (FIRMA_ID, VORTRAG_ID) VALUES
 ('F01', 'TK01'), ('F01', 'TK08'), ('F06', 'TK02'), ('F03', 'TK03'), ('F09', 'TK04'),
 ('F05', 'TK05'), ('F07', 'TK06'), ('F11', 'TK07');

INSERT INTO VORTRAEGE_PERSONEN_REL (VORTRAG_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
 ('TK01', 'P01', 'S', '01'), ('TK01', 'P04', 'M', '02'), ('TK02', 'P03', 'S', '01'),
 ('TK03', 'P02', 'S', '01'), ('TK04', 'P04', 'S', '01'), ('TK05', 'P05', 'S', '01'),
 ('TK06', 'P01', 'S', '01'), ('TK06', 'P03', 'S', '02'), ('TK06', 'P04', 'M', '03'),
 ('TK07', 'P04', 'S', '01'), ('TK08', 'P01', 'M', '01');

-- ratings of talks and their answers
INSERT INTO BEWERTUNGEN (ID, TITEL, BESCHREIBUNG, S_ORDER, FLAGS) VALUES
 ('R1', 'Content', 'How useful was the content?', '01', 0),
 ('R2', 'Speaker', 'How good was the speaker?', '02', 0);

INSERT INTO VORTRAEGE_BEWERTUNGEN_REL (VORTRAG_ID, BEWERTUNG_ID) VALUES
 ('TK01', 'R1'), ('TK01', 'R2'), ('TK02', 'R1'), ('TK02', 'R2'), ('TK04', 'R1'), ('TK04', 'R2'),
 ('TK05', 'R1'), ('TK06', 'R1'), ('TK06', 'R2'), ('TK07', 'R1'), ('TK08', 'R1');

-- answer ids are numbers: the app stores the chosen answer id as the rating's value (R1 has none: stars)
INSERT INTO ANTWORTEN (ID, BESCHREIBUNG) VALUES
 ('1', 'Very good'), ('2', 'Good'), ('3', 'Fair'), ('4', 'Poor');

INSERT INTO BEWERTUNGEN_ANTWORTEN_REL (BEWERTUNG_ID, ANTWORT_ID, S_ORDER) VALUES
 ('R2', '1', '01'), ('R2', '2', '02'), ('R2', '3', '03'), ('R2', '4', '04');

-- products (PERSISTENTE_ID = ID, as the details key favourites by it and the lists by ID): PR04 is restricted (FLAGS 1), PR05 restricted but cleared (FLAGS 3)
INSERT INTO PRODUKTE (ID, PERSISTENTE_ID, TITEL, UNTERTITEL, S_ORDER, FLAGS, FIRMA_ID, HALLE, STAND, LOGO, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, INFO, WEB, SPLASH_ID, SCAN_ID) VALUES
 ('PR01', 'PR01', 'AquaCoat 300', 'Water-based topcoat', 'AQUACOAT 300', 0, 'F01', '1', 'A10', 'pr01.png', 'pr01_1.png|pr01_2.png', 'Panel|Can', '1|1', 'A water-based topcoat with low emissions.', 'http://localhost:18082/web/aquacoat', NULL, NULL),
 ('PR02', 'PR02', 'PowderPro Matt', 'Matt powder coating', 'POWDERPRO MATT', 0, 'F06', '2', 'C20', 'pr02.png', NULL, NULL, NULL, 'Matt powder for furniture.', NULL, NULL, NULL),
 ('PR03', 'PR03', 'SprayMaster X2', 'HVLP spray gun', 'SPRAYMASTER X2', 0, 'F03', '1', 'B10', NULL, NULL, NULL, NULL, 'Light HVLP spray gun.', NULL, NULL, NULL),
 ('PR04', 'PR04', 'CureBox Mini', 'Compact UV curing unit', 'CUREBOX MINI', 1, 'F10', '1', 'A10', NULL, NULL, NULL, NULL, 'Shown to trade visitors at the fair.', NULL, NULL, NULL),
 ('PR05', 'PR05', 'CleanLine 5', 'Pretreatment line', 'CLEANLINE 5', 3, 'F04', '1', 'B20', NULL, NULL, NULL, NULL, 'Five-zone pretreatment line.', NULL, NULL, NULL),
 ('PR06', 'PR06', 'GlossMeter G1', 'Gloss meter', 'GLOSSMETER G1', 0, 'F11', '1', 'A20', NULL, NULL, NULL, NULL, 'Measures gloss at 20, 60 and 85 degrees.', NULL, NULL, NULL),
 ('PR07', 'PR07', 'AquaCoat Primer', 'Water-based primer', 'AQUACOAT PRIMER', 0, 'F01', '1', 'A10', NULL, NULL, NULL, NULL, 'Primer for the AquaCoat system.', NULL, NULL, NULL);

INSERT INTO PRODUKTE_THEMEN_REL (PRODUKT_ID, THEMA_ID) VALUES
 ('PR01', 'T1'), ('PR01', 'T11'), ('PR07', 'T1'), ('PR07', 'T11'), ('PR02', 'T1'), ('PR02', 'T12'), ('PR03', 'T2'), ('PR03', 'T21'),
 ('PR04', 'T3'), ('PR04', 'T31'), ('PR05', 'T3'), ('PR05', 'T32'), ('PR06', 'T3'), ('PR06', 'T32');

INSERT INTO PRODUKTE_STAENDE_REL (PRODUKT_ID, STAND_ID) VALUES
 ('PR01', 'S-1A10'), ('PR07', 'S-1A10'), ('PR02', 'S-2C20'), ('PR03', 'S-1B10'), ('PR04', 'S-1A10'), ('PR05', 'S-1B20'), ('PR06', 'S-1A20');

INSERT INTO FAHRZEUGE (ID, PERSISTENTE_ID, TITEL, UNTERTITEL, S_ORDER, FLAGS, FIRMA_ID, HALLE, STAND, LOGO, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, INFO, WEB, SPLASH_ID, SCAN_ID) VALUES
 ('V01', 'V01', 'Demo truck', 'Mobile paint lab', 'DEMO TRUCK', 0, 'F01', '1', 'A10', 'v01.png', NULL, NULL, NULL, 'A truck with a complete small paint shop.', NULL, NULL, NULL),
 ('V02', 'V02', 'Robot cell on wheels', 'Painting robot demo', 'ROBOT CELL ON WHEELS', 0, 'F09', '1', 'A10', NULL, NULL, NULL, NULL, 'A mobile robot cell.', NULL, NULL, NULL),
 ('V03', 'V03', 'Powder van', 'Service van', 'POWDER VAN', 0, 'F06', '2', 'C20', NULL, NULL, NULL, NULL, 'Service van for powder plants.', NULL, NULL, NULL),
 ('V04', 'V04', 'Colour van', 'Colour matching on site', 'COLOUR VAN', 0, 'F01', '1', 'A10', NULL, NULL, NULL, NULL, 'Matches colours at the customer''s site.', NULL, NULL, NULL);

INSERT INTO FAHRZEUGE_THEMEN_REL (FAHRZEUG_ID, THEMA_ID) VALUES
 ('V01', 'T1'), ('V01', 'T12'), ('V04', 'T1'), ('V04', 'T11'), ('V02', 'T2'), ('V02', 'T22'), ('V03', 'T1'), ('V03', 'T12');

INSERT INTO FAHRZEUGE_STAENDE_REL (FAHRZEUG_ID, STAND_ID) VALUES
 ('V01', 'S-1A10'), ('V04', 'S-1A10'), ('V02', 'S-1A10'), ('V03', 'S-2C20');

INSERT INTO MARKEN (ID, NAME, S_ORDER, FIRMA_ID, FIRMA, LOGO, FLAGS, ADRESSE, PLZ, STADT, LAND, TELEFON, MOBILTELEFON, FAX, EMAIL, WEB, INFO, SPLASH_ID) VALUES
 ('BR1', 'AcmeAqua', 'ACMEAQUA', 'F01', 'Acme Coatings GmbH', 'br1.png', 0, 'Farbweg 1', '69115', 'Heidelberg', 'Germany', '+49 6221 100100', NULL, NULL, 'aqua@acme-coatings.example', NULL, 'Water-based product line.', NULL),
 ('BR2', 'AcmePowder', 'ACMEPOWDER', 'F01', 'Acme Coatings GmbH', NULL, 0, 'Farbweg 2', '69115', 'Heidelberg', 'Germany', NULL, NULL, NULL, NULL, NULL, 'Powder product line.', NULL),
 ('BR3', 'Brilliant Pro', 'BRILLIANT PRO', 'F02', 'Brilliant Paints Ltd', NULL, 0, '12 Mill Street', 'M1 2AB', 'Manchester', 'United Kingdom', NULL, NULL, NULL, NULL, NULL, 'Paints for professionals.', NULL);

INSERT INTO JOBS (ID, FIRMA_ID, TITEL, LOGO, S_ORDER, FLAGS, INFO, ORT, GEHALT, SDATUM, VDATUM, URL) VALUES
 ('J01', 'F01', 'Coating chemist', NULL, 'COATING CHEMIST', 0, 'Develop new water-based coatings.', 'Heidelberg', 'By agreement', '2027-04-01 00:00:00', '2027-03-31 00:00:00', 'http://localhost:18082/jobs/j01'),
 ('J02', 'F07', 'Service technician', NULL, 'SERVICE TECHNICIAN', 0, 'Install and service curing ovens.', 'Stuttgart', NULL, '2027-05-01 00:00:00', '2027-04-15 00:00:00', 'http://localhost:18082/jobs/j02'),
 ('J03', 'F07', 'Trainee painter', NULL, 'TRAINEE PAINTER', 0, 'Two-year traineeship.', 'Stuttgart', NULL, '2027-09-01 00:00:00', '2027-06-30 00:00:00', NULL);

INSERT INTO JOBS_THEMEN_REL (JOB_ID, THEMA_ID) VALUES
 ('J01', 'JOB.TYPE.FT'), ('J01', 'JOB.LVL.SR'), ('J02', 'JOB.TYPE.FT'), ('J02', 'JOB.LVL.JR'),
 ('J03', 'JOB.TYPE.PT'), ('J03', 'JOB.LVL.JR');

INSERT INTO JOBS_PERSONEN_REL (JOB_ID, PERSON_ID, ROLLE, S_ORDER) VALUES
 ('J01', 'P01', 'A', '01'), ('J01', 'P07', 'A', '02'), ('J02', 'P06', 'A', '01'), ('J03', 'P06', 'A', '01');

INSERT INTO PRESSEINFOS (ID, TITEL, UNTERTITEL, DATUMZEIT, FIRMA_ID, PERSON_ID, ROLLE, INFO, LOGO, LOGO_VERSION, BILDER, BILDER_TEXTE, BILDER_VERSIONEN, FLAGS) VALUES
 ('PI01', 'Acme Coatings opens a new plant', 'Production doubled', '2027-02-10 10:00:00', 'F01', 'P01', 'A', 'Acme Coatings starts production in its new plant.', 'pi01.png', '1', NULL, NULL, NULL, 0),
 ('PI02', 'Fine Powder shows low-temperature powder', NULL, '2027-03-01 09:00:00', 'F06', 'P03', 'A', 'The new powder cures at 130 degrees.', NULL, NULL, NULL, NULL, NULL, 0),
 ('PI03', 'Awards for innovations announced', NULL, '2027-03-05 12:00:00', 'F01', NULL, NULL, 'Ten innovations are shortlisted.', NULL, NULL, NULL, NULL, NULL, 0);

INSERT INTO LIZENZEN (ID, NAME, INFO, LOGO, S_ORDER, FLAGS) VALUES
 ('L1', 'Eco Label', 'Low-emission products.', 'l1.png', '01', 0),
 ('L2', 'Quality Coater', 'Certified coating quality.', NULL, '02', 0);

INSERT INTO LIZENZEN_FIRMEN_THEMEN_REL (LIZENZ_ID, FIRMA_ID, THEMA_ID) VALUES
 ('L1', 'F01', 'T11'), ('L1', 'F05', 'T11'), ('L2', 'F01', 'T12'), ('L2', 'F06', 'T12');

INSERT INTO EXTERNE_RESSOURCEN (ID, NAME, GROESSE, THUMBNAIL, URL) VALUES
 ('X01', 'Acme product catalogue', 24576, NULL, 'http://localhost:18082/files/acme_catalogue.pdf'),
 ('X02', 'Acme safety data sheet', 12288, NULL, 'http://localhost:18082/files/acme_datasheet.pdf'),
 ('X03', 'Keynote slides', 40960, NULL, 'http://localhost:18082/files/keynote_slides.pdf'),
 ('X04', 'AquaCoat 300 data sheet', 8192, NULL, 'http://localhost:18082/files/aquacoat_datasheet.pdf'),
 ('X05', 'Demo truck brochure', 16384, NULL, 'http://localhost:18082/files/demo_truck.pdf');

INSERT INTO FIRMEN_RESSOURCEN_REL (FIRMA_ID, RESSOURCE_ID, S_ORDER) VALUES ('F01', 'X01', '01'), ('F01', 'X02', '02');
INSERT INTO VORTRAEGE_RESSOURCEN_REL (VORTRAG_ID, RESSOURCE_ID, S_ORDER) VALUES ('TK01', 'X03', '01'), ('TK01', 'X01', '02');
INSERT INTO PRODUKTE_RESSOURCEN_REL (PRODUKT_ID, RESSOURCE_ID, S_ORDER) VALUES ('PR01', 'X04', '01'), ('PR01', 'X02', '02');
INSERT INTO FAHRZEUGE_RESSOURCEN_REL (FAHRZEUG_ID, RESSOURCE_ID, S_ORDER) VALUES ('V01', 'X05', '01'), ('V01', 'X01', '02');

-- pages of the web pack that the search finds through their words (WORDLIST in wordlist_<lang>.sql)
INSERT INTO HTMLPAGES (ID, TITEL, URL) VALUES
 ('H1', 'Visitor information', 'visitor_info.html'),
 ('H2', 'Getting to the fair', 'directions.html');
