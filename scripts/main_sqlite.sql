-- The bundled city database (Bruges, Belgium), src/main/assets/en/main.sqlite.
-- Build: rm -f src/main/assets/en/main.sqlite && sqlite3 src/main/assets/en/main.sqlite < scripts/main_sqlite.sql
--   (or: python3 -c "import sqlite3;c=sqlite3.connect('src/main/assets/en/main.sqlite');c.executescript(open('scripts/main_sqlite.sql').read())")
-- markers.categories holds category server ids as ",id,id,"; map_list type_id 4 is the attractions map.
PRAGMA page_size = 1024;

CREATE TABLE version (sqlite INTEGER);
INSERT INTO version VALUES (12);

CREATE TABLE map_list (id INTEGER PRIMARY KEY, map_id INTEGER, type_id INTEGER, title TEXT);
INSERT INTO map_list VALUES (1, 101, 4, 'Attractions');
INSERT INTO map_list VALUES (2, 102, 2, 'Useful places');

-- Top-level categories (parent_id NULL) are the menu tiles; a tile covers its own id and its children's.
CREATE TABLE categories (id INTEGER PRIMARY KEY, server_id TEXT, parent_id TEXT, lang TEXT, title TEXT);
INSERT INTO categories VALUES (1, '1', NULL, 'en', 'Sights');
INSERT INTO categories VALUES (2, '11', '1', 'en', 'Squares and canals');
INSERT INTO categories VALUES (3, '2', NULL, 'en', 'Museums');
INSERT INTO categories VALUES (4, '3', NULL, 'en', 'Churches');
INSERT INTO categories VALUES (5, '4', NULL, 'en', 'Parks and nature');
INSERT INTO categories VALUES (6, '5', NULL, 'en', 'Food and drink');
INSERT INTO categories VALUES (7, '6', NULL, 'en', 'Useful places');
INSERT INTO categories VALUES (8, '1', NULL, 'de', 'Sehenswürdigkeiten');
INSERT INTO categories VALUES (9, '2', NULL, 'de', 'Museen');

CREATE TABLE markers (id INTEGER PRIMARY KEY, server_id TEXT, map_id INTEGER, lang TEXT, title TEXT,
    description TEXT, address TEXT, categories TEXT, rating REAL, lat REAL, lng REAL, icon_url TEXT,
    more_info_url TEXT, favorite INTEGER DEFAULT 0);
INSERT INTO markers VALUES (1, '5001', 101, 'en', 'Belfry of Bruges', 'Medieval bell tower of 83 m on the Markt with a carillon of 47 bells; 366 steps lead to the top.', 'Markt 7, 8000 Brugge', ',1,', 4.8, 51.20853, 3.22475, 'http://mt.cityguides.example/files/pics/1268/icon_5001.jpg', 'http://mt.cityguides.example/files/moreinfo/1268/5001.json', 0);
INSERT INTO markers VALUES (2, '5002', 101, 'en', 'Markt', 'The central market square, lined with guild houses and the Provincial Court.', 'Markt, 8000 Brugge', ',11,', 4.6, 51.20894, 3.22424, 'http://mt.cityguides.example/files/pics/1268/icon_5002.jpg', 'http://mt.cityguides.example/files/moreinfo/1268/5002.json', 0);
INSERT INTO markers VALUES (3, '5003', 101, 'en', 'Rozenhoedkaai', 'The most photographed corner of the canals, with a view of the Belfry.', 'Rozenhoedkaai, 8000 Brugge', ',11,', 4.7, 51.20571, 3.22662, 'http://mt.cityguides.example/files/pics/1268/icon_5003.jpg', '', 0);
INSERT INTO markers VALUES (4, '5004', 101, 'en', 'Groeningemuseum', 'Flemish Primitives, among them Jan van Eyck and Hans Memling.', 'Dijver 12, 8000 Brugge', ',2,', 4.5, 51.20573, 3.22659, 'http://mt.cityguides.example/files/pics/1268/icon_5004.jpg', 'http://mt.cityguides.example/files/moreinfo/1268/5004.json', 0);
INSERT INTO markers VALUES (5, '5005', 101, 'en', 'Saint John''s Hospital', 'One of the oldest hospital buildings in Europe, now home to the Memling works.', 'Mariastraat 38, 8000 Brugge', ',2,', 4.4, 51.20431, 3.22359, 'http://mt.cityguides.example/files/pics/1268/icon_5005.jpg', '', 0);
INSERT INTO markers VALUES (6, '5006', 101, 'en', 'Basilica of the Holy Blood', 'Romanesque lower chapel and Gothic upper chapel on the Burg square.', 'Burg 13, 8000 Brugge', ',3,', 4.6, 51.20937, 3.22695, 'http://mt.cityguides.example/files/pics/1268/icon_5006.jpg', 'http://mt.cityguides.example/files/moreinfo/1268/5006.json', 0);
INSERT INTO markers VALUES (7, '5007', 101, 'en', 'Church of Our Lady', 'Its 115 m brick tower is the tallest in the city; it holds Michelangelo''s Madonna and Child.', 'Mariastraat, 8000 Brugge', ',3,', 4.7, 51.20482, 3.22478, 'http://mt.cityguides.example/files/pics/1268/icon_5007.jpg', '', 0);
INSERT INTO markers VALUES (8, '5008', 101, 'en', 'Begijnhof', 'The quiet beguinage of white houses around a garden of poplars.', 'Begijnhof 24, 8000 Brugge', ',4,1,', 4.6, 51.20151, 3.22402, 'http://mt.cityguides.example/files/pics/1268/icon_5008.jpg', '', 0);
INSERT INTO markers VALUES (9, '5009', 101, 'en', 'Minnewater', 'The Lake of Love, a former harbour basin with swans, next to the park.', 'Minnewater, 8000 Brugge', ',4,', 4.5, 51.19933, 3.22531, 'http://mt.cityguides.example/files/pics/1268/icon_5009.jpg', '', 0);
INSERT INTO markers VALUES (10, '5010', 101, 'en', 'De Halve Maan Brewery', 'Family brewery in the city centre with tours and a beer pipeline.', 'Walplein 26, 8000 Brugge', ',5,', 4.4, 51.20350, 3.22366, 'http://mt.cityguides.example/files/pics/1268/icon_5010.jpg', '', 0);
INSERT INTO markers VALUES (11, '5001', 101, 'de', 'Belfried von Brügge', 'Mittelalterlicher Glockenturm am Markt mit einem Glockenspiel aus 47 Glocken.', 'Markt 7, 8000 Brügge', ',1,', 4.8, 51.20853, 3.22475, 'http://mt.cityguides.example/files/pics/1268/icon_5001.jpg', 'http://mt.cityguides.example/files/moreinfo/1268/5001.json', 0);
INSERT INTO markers VALUES (12, '6001', 102, 'en', 'Brugge railway station', 'Trains to Brussels, Ghent and the coast.', 'Stationsplein, 8000 Brugge', ',6,', 3.9, 51.19727, 3.21762, '', '', 0);
INSERT INTO markers VALUES (13, '6002', 102, 'en', 'Tourist office ''t Zand', 'Tourist information in the Concertgebouw.', '''t Zand 34, 8000 Brugge', ',6,', 4.2, 51.20388, 3.21837, '', '', 0);

CREATE TABLE hotels (id INTEGER PRIMARY KEY, server_id TEXT, name TEXT, address TEXT, stars INTEGER,
    price REAL, rating REAL, lat REAL, lng REAL, photo_url TEXT, url TEXT);
INSERT INTO hotels VALUES (1, '7001', 'Hotel Dukes'' Palace', 'Prinsenhof 8, 8000 Brugge', 5, 240, 9.0, 51.20830, 3.21990, 'http://mt.cityguides.example/files/hotels/1268/7001.jpg', '');
INSERT INTO hotels VALUES (2, '7002', 'Hotel de Orangerie', 'Kartuizerinnenstraat 10, 8000 Brugge', 4, 190, 9.1, 51.20600, 3.22500, 'http://mt.cityguides.example/files/hotels/1268/7002.jpg', '');
INSERT INTO hotels VALUES (3, '7003', 'The Pand Hotel', 'Pandreitje 16, 8000 Brugge', 4, 210, 9.3, 51.20560, 3.22780, 'http://mt.cityguides.example/files/hotels/1268/7003.jpg', '');
INSERT INTO hotels VALUES (4, '7004', 'Hotel Navarra', 'Sint-Jakobsstraat 41, 8000 Brugge', 4, 150, 8.6, 51.21040, 3.22120, 'http://mt.cityguides.example/files/hotels/1268/7004.jpg', '');
INSERT INTO hotels VALUES (5, '7005', 'Martin''s Brugge', 'Oude Burg 5, 8000 Brugge', 3, 120, 8.4, 51.20780, 3.22420, 'http://mt.cityguides.example/files/hotels/1268/7005.jpg', '');
INSERT INTO hotels VALUES (6, '7006', 'Hotel Jan Brito', 'Freren Fonteinstraat 1, 8000 Brugge', 4, 160, 8.9, 51.20960, 3.23030, 'http://mt.cityguides.example/files/hotels/1268/7006.jpg', '');

CREATE TABLE restaurants (id INTEGER PRIMARY KEY, server_id TEXT, title TEXT, address TEXT, category TEXT,
    rating REAL, price INTEGER, lat REAL, lng REAL);
INSERT INTO restaurants VALUES (1, '8001', 'De Vlaamsche Pot', 'Helmstraat 3, 8000 Brugge', 'Flemish', 8.7, 2, 51.20590, 3.22090);
INSERT INTO restaurants VALUES (2, '8002', 'Cambrinus', 'Philipstockstraat 19, 8000 Brugge', 'Beer brasserie', 8.5, 2, 51.21010, 3.22630);
INSERT INTO restaurants VALUES (3, '8003', 'Den Dyver', 'Dijver 5, 8000 Brugge', 'Belgian', 8.8, 3, 51.20620, 3.22700);
INSERT INTO restaurants VALUES (4, '8004', 'Sans Cravate', 'Langestraat 159, 8000 Brugge', 'French', 9.0, 4, 51.21150, 3.23780);
