CREATE TABLE IF NOT EXISTS `ticket_actions` (
  `ticket_id` BIGINT NOT NULL,
  `performed` DATETIME(3) NOT NULL,
  `action` VARCHAR(32) NOT NULL,
  `value` TEXT
);
ALTER TABLE `tickets` DROP COLUMN `comments`;
