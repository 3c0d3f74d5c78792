-- Workflow server schema (HSQLDB 2.7). Run once, statement by statement, when the tables are absent:
-- every statement ends with ';' at the end of a line, and lines starting with '--' are comments.
-- Times are milliseconds since 1970 (BIGINT). Serialized structs (data sets, custom fields,
-- attachments, private data) are kept as LONGVARBINARY.

-- Object ids of every kind come from one sequence, so that ids never collide across kinds.
CREATE SEQUENCE ObjectIdSeq AS BIGINT START WITH 1 INCREMENT BY 1;

-- ---- plans ---------------------------------------------------------------------------------

CREATE TABLE ProcessDefinition (
  processDefinitionId BIGINT NOT NULL PRIMARY KEY,
  label VARCHAR(256) NOT NULL,
  title VARCHAR(1024),
  description LONGVARCHAR,
  owner VARCHAR(256),
  state INTEGER NOT NULL,
  sequenceId INTEGER DEFAULT 0 NOT NULL,
  majorVersion INTEGER DEFAULT 0 NOT NULL,
  minorVersion INTEGER DEFAULT 0 NOT NULL,
  creationTime BIGINT DEFAULT 0 NOT NULL,
  parentVersion VARCHAR(32),
  versionComment LONGVARCHAR,
  initScript LONGVARCHAR,
  commitScript LONGVARCHAR,
  initJavaActionSet LONGVARCHAR,
  commitJavaActionSet LONGVARCHAR,
  dataSet LONGVARBINARY,
  customFields LONGVARBINARY
);
CREATE INDEX ProcessDefinitionLabelIx ON ProcessDefinition (label, majorVersion, minorVersion);

-- The version record of a plan name: its latest and its published definition (-1: none).
CREATE TABLE ProcessDefinitionVersion (
  label VARCHAR(256) NOT NULL PRIMARY KEY,
  latestProcessDefinitionId BIGINT NOT NULL,
  publishedProcessDefinitionId BIGINT NOT NULL,
  latestMajorVersion INTEGER NOT NULL,
  latestMinorVersion INTEGER NOT NULL
);

CREATE TABLE ActivityDefinition (
  activityDefinitionId BIGINT NOT NULL PRIMARY KEY,
  processDefinitionId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  activityTypeId BIGINT NOT NULL,
  subProcessDefinitionId BIGINT,
  label VARCHAR(256),
  description LONGVARCHAR,
  customNodeType VARCHAR(256),
  role VARCHAR(256),
  bodyScript LONGVARCHAR,
  epilogueScript LONGVARCHAR,
  roleScript LONGVARCHAR,
  bodyJavaActionSet LONGVARCHAR,
  epilogueJavaActionSet LONGVARCHAR,
  roleJavaActionSet LONGVARCHAR,
  subProcessDefinitionName VARCHAR(256),
  subProcessDefinitionURI VARCHAR(1024),
  inTxn BOOLEAN DEFAULT FALSE NOT NULL,
  posX INTEGER,
  posY INTEGER,
  privateData LONGVARBINARY,
  formPath LONGVARBINARY,
  dataSet LONGVARBINARY
);
CREATE INDEX ActivityDefinitionPdIx ON ActivityDefinition (processDefinitionId);

CREATE TABLE ArrowDefinition (
  arrowDefinitionId BIGINT NOT NULL PRIMARY KEY,
  processDefinitionId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  srcActivityDefinitionId BIGINT NOT NULL,
  targetActivityDefinitionId BIGINT NOT NULL,
  label VARCHAR(256),
  viewerScript LONGVARCHAR,
  posX1 INTEGER,
  posY1 INTEGER,
  posX2 INTEGER,
  posY2 INTEGER
);
CREATE INDEX ArrowDefinitionPdIx ON ArrowDefinition (processDefinitionId);

CREATE TABLE ActivityTimerDefinition (
  timerDefinitionId BIGINT NOT NULL PRIMARY KEY,
  activityDefinitionId BIGINT NOT NULL,
  processDefinitionId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  label VARCHAR(256),
  description LONGVARCHAR,
  timerData LONGVARCHAR,
  isDueDate BOOLEAN DEFAULT FALSE NOT NULL
);
CREATE INDEX ActivityTimerDefinitionAdIx ON ActivityTimerDefinition (activityDefinitionId);

CREATE TABLE ProcessTimerDefinition (
  timerDefinitionId BIGINT NOT NULL PRIMARY KEY,
  processDefinitionId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  label VARCHAR(256),
  description LONGVARCHAR,
  timerData LONGVARCHAR
);

-- Triggers of a plan (activityDefinitionId -1) and of its activities.
CREATE TABLE TriggerDefinition (
  id BIGINT NOT NULL PRIMARY KEY,
  processDefinitionId BIGINT NOT NULL,
  activityDefinitionId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  label VARCHAR(256),
  typeId INTEGER,
  state INTEGER
);

-- ---- process instances ---------------------------------------------------------------------

-- owners is the comma separated owner list; ProcessInstanceOwner holds one row per owner.
CREATE TABLE ProcessInstance (
  processInstanceId BIGINT NOT NULL PRIMARY KEY,
  processDefinitionId BIGINT NOT NULL,
  parentId BIGINT,
  createdTime BIGINT,
  closedTime BIGINT,
  flags BIGINT DEFAULT 0 NOT NULL,
  state INTEGER NOT NULL,
  priority INTEGER DEFAULT 0 NOT NULL,
  sequenceId INTEGER DEFAULT 0 NOT NULL,
  initiator VARCHAR(256),
  label VARCHAR(256),
  title VARCHAR(1024),
  description LONGVARCHAR,
  owners VARCHAR(4096),
  parentProcessURI VARCHAR(1024),
  attachments LONGVARBINARY,
  customFields LONGVARBINARY
);
CREATE INDEX ProcessInstancePdIx ON ProcessInstance (processDefinitionId);

CREATE TABLE ProcessInstanceOwner (
  processInstanceId BIGINT NOT NULL,
  owner VARCHAR(256) NOT NULL,
  PRIMARY KEY (processInstanceId, owner)
);

CREATE TABLE ActivityInstance (
  activityInstanceId BIGINT NOT NULL PRIMARY KEY,
  activityDefinitionId BIGINT NOT NULL,
  processInstanceId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  activityLabel VARCHAR(256),
  typeId BIGINT NOT NULL,
  state INTEGER NOT NULL,
  flags BIGINT DEFAULT 0 NOT NULL,
  inTxn BOOLEAN DEFAULT FALSE NOT NULL,
  subProcessInstanceId BIGINT,
  subProcessInstanceURI VARCHAR(1024),
  dueDateExpirationTime BIGINT,
  attachments LONGVARBINARY,
  privateData LONGVARBINARY,
  dataSetId BIGINT,
  dataSetValue LONGVARBINARY,
  customFields LONGVARBINARY
);
CREATE INDEX ActivityInstancePiIx ON ActivityInstance (processInstanceId);

CREATE TABLE ArrowInstance (
  arrowInstanceId BIGINT NOT NULL PRIMARY KEY,
  arrowDefinitionId BIGINT NOT NULL,
  processInstanceId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  srcActivityInstanceId BIGINT,
  targetActivityInstanceId BIGINT,
  state INTEGER DEFAULT 0 NOT NULL,
  label VARCHAR(256)
);
CREATE INDEX ArrowInstancePiIx ON ArrowInstance (processInstanceId);

-- The data set of a process instance: the serialized NameValueSet, and the optimized (work list)
-- UDAs in typed columns that UdaNameMapping names.
CREATE TABLE ProcessDataSet (
  processInstanceId BIGINT NOT NULL PRIMARY KEY,
  dataSetId BIGINT,
  dataSetValue LONGVARBINARY,
  udaString1 VARCHAR(1024), udaString2 VARCHAR(1024), udaString3 VARCHAR(1024),
  udaString4 VARCHAR(1024), udaString5 VARCHAR(1024),
  udaInteger1 BIGINT, udaInteger2 BIGINT, udaInteger3 BIGINT, udaInteger4 BIGINT, udaInteger5 BIGINT,
  udaFloat1 DOUBLE, udaFloat2 DOUBLE, udaFloat3 DOUBLE, udaFloat4 DOUBLE, udaFloat5 DOUBLE,
  udaBoolean1 BOOLEAN, udaBoolean2 BOOLEAN, udaBoolean3 BOOLEAN, udaBoolean4 BOOLEAN, udaBoolean5 BOOLEAN
);

-- One row per data item (UDA) of a process instance, its value in the column of its type:
-- booleanValue (0), stringValue (1 string, 8 BigDecimal), intValue (2), floatValue (3),
-- longValue (4 long, 9 date).
CREATE TABLE UdaValues (
  processInstanceId BIGINT NOT NULL,
  udaName VARCHAR(256) NOT NULL,
  udaType INTEGER NOT NULL,
  stringValue VARCHAR(4096),
  booleanValue BOOLEAN,
  intValue INTEGER,
  floatValue DOUBLE,
  longValue BIGINT,
  PRIMARY KEY (processInstanceId, udaName)
);
CREATE INDEX UdaValuesNameIx ON UdaValues (udaName);

-- The optimized UDAs: which column of ProcessDataSet holds which UDA.
CREATE TABLE UdaNameMapping (
  udaName VARCHAR(256) NOT NULL PRIMARY KEY,
  columnName VARCHAR(32) NOT NULL UNIQUE,
  udaType INTEGER NOT NULL
);

CREATE TABLE WorkItem (
  workItemId BIGINT NOT NULL PRIMARY KEY,
  activityInstanceId BIGINT NOT NULL,
  processInstanceId BIGINT NOT NULL,
  createdTime BIGINT,
  state INTEGER NOT NULL,
  priority INTEGER DEFAULT 0 NOT NULL,
  responsible VARCHAR(256),
  label VARCHAR(256),
  choice VARCHAR(256)
);
CREATE INDEX WorkItemAiIx ON WorkItem (activityInstanceId);
CREATE INDEX WorkItemPiIx ON WorkItem (processInstanceId);

-- Every workflow event; isHandled 0 and 6 are the unhandled ones.
CREATE TABLE History (
  historyId BIGINT NOT NULL PRIMARY KEY,
  processInstanceId BIGINT,
  createdTime BIGINT,
  eventType VARCHAR(128),
  eventCode INTEGER DEFAULT 0 NOT NULL,
  responsible VARCHAR(256),
  producerType INTEGER,
  producerId BIGINT,
  consumerType INTEGER,
  consumerId BIGINT,
  isHandled INTEGER DEFAULT 0 NOT NULL,
  serverName VARCHAR(256),
  eventData LONGVARBINARY
);
CREATE INDEX HistoryPiIx ON History (processInstanceId);

-- Timers of a process instance; activityInstanceId is set for the timers of an activity.
CREATE TABLE TimerInstance (
  timerInstanceId BIGINT NOT NULL PRIMARY KEY,
  processInstanceId BIGINT,
  activityInstanceId BIGINT,
  timerDefinitionId BIGINT,
  timerTypeId BIGINT,
  realTimeInMillis BIGINT,
  deltaTimeInMillis BIGINT,
  createdTime BIGINT,
  eventType VARCHAR(128),
  eventCode INTEGER DEFAULT 0 NOT NULL,
  responsible VARCHAR(256),
  producerType INTEGER,
  producerId BIGINT,
  consumerType INTEGER,
  consumerId BIGINT,
  isHandled INTEGER DEFAULT 0 NOT NULL,
  serverName VARCHAR(256)
);
CREATE INDEX TimerInstancePiIx ON TimerInstance (processInstanceId);
CREATE INDEX TimerInstanceAiIx ON TimerInstance (activityInstanceId);

-- ---- archive, locks, saved searches --------------------------------------------------------

CREATE TABLE ArchivedProcessDefinition (
  id BIGINT NOT NULL PRIMARY KEY,
  label VARCHAR(256),
  xmlString LONGVARCHAR
);

CREATE TABLE ArchivedProcessInstance (
  id BIGINT NOT NULL PRIMARY KEY,
  label VARCHAR(256),
  processDefinitionId BIGINT,
  timeCreated BIGINT,
  timeCompleted BIGINT,
  xmlString LONGVARCHAR
);

-- Edit locks on plans and instances, held by a client (elementType: DbObjectTypeEnum value).
CREATE TABLE ElementLock (
  elementType INTEGER NOT NULL,
  elementId BIGINT NOT NULL,
  clientId BIGINT NOT NULL,
  PRIMARY KEY (elementType, elementId)
);

CREATE TABLE SavedSearch (
  userId VARCHAR(256) NOT NULL,
  queryName VARCHAR(256) NOT NULL,
  queryType VARCHAR(64) NOT NULL,
  query LONGVARCHAR,
  isDefault BOOLEAN DEFAULT FALSE NOT NULL,
  PRIMARY KEY (userId, queryName, queryType)
);

-- Dashboard KPIs: the figure watched (KPIDefinitionStruct.figure) of a plan or activity
-- definition (objectId), its thresholds and their responses, each in its order (seqNo).
CREATE TABLE KPIDefinition (
  kpiId BIGINT NOT NULL PRIMARY KEY,
  figure INTEGER NOT NULL,
  objectId BIGINT
);

CREATE TABLE KPIThreshold (
  thresholdId BIGINT NOT NULL PRIMARY KEY,
  kpiId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  thresholdValue BIGINT NOT NULL
);

CREATE TABLE KPIResponse (
  responseId BIGINT NOT NULL PRIMARY KEY,
  thresholdId BIGINT NOT NULL,
  seqNo INTEGER NOT NULL,
  action LONGVARCHAR
);

-- ---- list views: the columns are the ListFieldsEnum names ----------------------------------
-- LfProcessDefinitionIdentifier is the plan's title. LfProcessInstanceOwner is the owner list.
-- LfUdaStringValue of the plain lists stays NULL (the client then reads the work list UDAs of
-- an instance itself); WorkItemUdaListView holds one row per work item and UDA of its instance.

CREATE VIEW ProcessDefinitionListView AS SELECT
  pd.processDefinitionId AS LfProcessDefinitionId,
  pd.state AS LfProcessDefinitionState,
  pd.label AS LfProcessDefinitionLabel,
  pd.title AS LfProcessDefinitionIdentifier,
  pd.owner AS LfProcessDefinitionOwner,
  pd.majorVersion AS LfProcessDefinitionMajorVersion,
  pd.minorVersion AS LfProcessDefinitionMinorVersion
FROM ProcessDefinition pd;

CREATE VIEW ProcessInstanceListView AS SELECT
  pi.processInstanceId AS LfProcessInstanceId,
  pi.state AS LfProcessInstanceState,
  pi.initiator AS LfProcessInstanceInitiator,
  pi.priority AS LfProcessInstancePriority,
  pi.createdTime AS LfProcessInstanceCreatedTime,
  pi.closedTime AS LfProcessInstanceClosedTime,
  pi.label AS LfProcessInstanceLabel,
  pi.title AS LfProcessInstanceTitle,
  pi.parentId AS LfProcessInstanceParentId,
  pi.description AS LfProcessInstanceDescription,
  pi.owners AS LfProcessInstanceOwner,
  pi.processDefinitionId AS LfProcessDefinitionId,
  pd.state AS LfProcessDefinitionState,
  pd.label AS LfProcessDefinitionLabel,
  pd.title AS LfProcessDefinitionIdentifier,
  pd.owner AS LfProcessDefinitionOwner,
  pd.majorVersion AS LfProcessDefinitionMajorVersion,
  pd.minorVersion AS LfProcessDefinitionMinorVersion,
  CAST(NULL AS VARCHAR(4096)) AS LfUdaStringValue
FROM ProcessInstance pi LEFT JOIN ProcessDefinition pd ON pd.processDefinitionId = pi.processDefinitionId;

CREATE VIEW WorkItemListView AS SELECT
  wi.workItemId AS LfWorkItemId,
  wi.activityInstanceId AS LfWorkItemActivityInstanceId,
  wi.responsible AS LfWorkItemResponsible,
  wi.state AS LfWorkItemState,
  wi.priority AS LfWorkItemPriority,
  wi.createdTime AS LfWorkItemCreatedTime,
  wi.label AS LfWorkItemLabel,
  pl.LfProcessInstanceId, pl.LfProcessInstanceState, pl.LfProcessInstanceInitiator,
  pl.LfProcessInstancePriority, pl.LfProcessInstanceCreatedTime, pl.LfProcessInstanceClosedTime,
  pl.LfProcessInstanceLabel, pl.LfProcessInstanceTitle, pl.LfProcessInstanceParentId,
  pl.LfProcessInstanceDescription, pl.LfProcessInstanceOwner, pl.LfProcessDefinitionId,
  pl.LfProcessDefinitionState, pl.LfProcessDefinitionLabel, pl.LfProcessDefinitionIdentifier,
  pl.LfProcessDefinitionOwner, pl.LfProcessDefinitionMajorVersion, pl.LfProcessDefinitionMinorVersion,
  pl.LfUdaStringValue
FROM WorkItem wi JOIN ProcessInstanceListView pl ON pl.LfProcessInstanceId = wi.processInstanceId;

CREATE VIEW WorkItemUdaListView AS SELECT
  wl.LfWorkItemId, wl.LfWorkItemActivityInstanceId, wl.LfWorkItemResponsible, wl.LfWorkItemState,
  wl.LfWorkItemPriority, wl.LfWorkItemCreatedTime, wl.LfWorkItemLabel,
  wl.LfProcessInstanceId, wl.LfProcessInstanceState, wl.LfProcessInstanceInitiator,
  wl.LfProcessInstancePriority, wl.LfProcessInstanceCreatedTime, wl.LfProcessInstanceClosedTime,
  wl.LfProcessInstanceLabel, wl.LfProcessInstanceTitle, wl.LfProcessInstanceParentId,
  wl.LfProcessInstanceDescription, wl.LfProcessInstanceOwner, wl.LfProcessDefinitionId,
  wl.LfProcessDefinitionState, wl.LfProcessDefinitionLabel, wl.LfProcessDefinitionIdentifier,
  wl.LfProcessDefinitionOwner, wl.LfProcessDefinitionMajorVersion, wl.LfProcessDefinitionMinorVersion,
  u.udaName AS LfUdaName,
  u.stringValue AS LfUdaStringValue,
  u.booleanValue AS LfUdaBooleanValue,
  u.intValue AS LfUdaIntValue,
  u.floatValue AS LfUdaFloatValue,
  u.longValue AS LfUdaLongValue
FROM WorkItemListView wl JOIN UdaValues u ON u.processInstanceId = wl.LfProcessInstanceId;
