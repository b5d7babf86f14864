-- The database eth_ingest: the tracking rows AIPCreatorETH writes for each AIP it generates (the ingest side
-- sets sip_status and entity_id), and the mapping of feeder values to Rosetta codes per workspace.
CREATE TABLE IF NOT EXISTS INGEST_TRACKING_RECORD_FEEDER (
  id                    INT AUTO_INCREMENT PRIMARY KEY,
  amd_id                VARCHAR(255) NOT NULL,
  workflow_execution_id VARCHAR(255),
  workspace_id          VARCHAR(255) NOT NULL,
  workspace_path        VARCHAR(1024),
  submit_timestamp      DATETIME,
  source_path           VARCHAR(1024),
  create_dt             DATETIME,
  update_dt             DATETIME,
  sip_name              VARCHAR(255) NOT NULL,
  sip_path              VARCHAR(1024),
  sip_type              VARCHAR(32),
  sip_status            VARCHAR(32),
  doi                   VARCHAR(255),
  entity_id             VARCHAR(255),
  INDEX (workspace_id, sip_name, amd_id)
);

CREATE TABLE IF NOT EXISTS CODE_MAPPING (
  ws_refcodeadmin VARCHAR(255) NOT NULL,
  code_type       VARCHAR(255) NOT NULL,
  code_feeder     VARCHAR(255) NOT NULL,
  code_rosetta    VARCHAR(255) NOT NULL,
  PRIMARY KEY (ws_refcodeadmin, code_type, code_feeder)
);
