// The Parse backend for the app and its tests: the real parse-server from npm on PostgreSQL, with
// the app id and client key of the app's values/settings.xml.
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = 1337;
const server = new ParseServer({
  databaseURI: 'postgres://collon:collon@127.0.0.1:5432/collon',
  appId: 'collon',
  clientKey: 'collon-client-key',
  masterKey: 'collon-master-key',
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
