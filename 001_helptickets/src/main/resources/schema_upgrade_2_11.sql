ALTER TABLE `tickets` ADD COLUMN `client_brand` VARCHAR(255) NOT NULL DEFAULT 'vanilla';
