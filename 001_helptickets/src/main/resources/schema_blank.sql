CREATE TABLE IF NOT EXISTS `tickets` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `created` DATETIME(3) NOT NULL,
  `last_updated` DATETIME(3) NOT NULL,
  `creator_id` VARCHAR(36),
  `assignee_id` VARCHAR(36),
  `location` TEXT,
  `message` TEXT NOT NULL,
  `comments` TEXT,
  `creator_notified` TINYINT NOT NULL DEFAULT 0,
  `status` VARCHAR(16) NOT NULL
);
CREATE TABLE IF NOT EXISTS `xdata` (
  `key` VARCHAR(64) NOT NULL PRIMARY KEY,
  `value` TEXT
);
