// The Parse backend for the app and its tests: the real parse-server from npm on PostgreSQL.
// Settings come from the environment that stubs/start.sh sets.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const server = new ParseServer({
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://collon:collon@127.0.0.1:5432/collon',
  appId: process.env.PARSE_APP_ID || 'collon',
  clientKey: process.env.PARSE_CLIENT_KEY || 'collon-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'collon-master-key',
  serverURL: `http://127.0.0.1:${port}/parse`,
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: '' }),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  // users are readable by everyone, as the gallery shows other users' names and pictures
  enforcePrivateUsers: false,
  logLevel: 'warn',
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on ${port}`));
});
