REPLACE INTO `xdata` (`key`, `value`) VALUES ('schema_version', '2.4');
