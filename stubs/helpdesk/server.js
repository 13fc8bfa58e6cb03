// Replacement of the help-desk server that the embedded jp.renrevex.apphelp library talks to (the
// real one cannot be had). It serves the library's six POST endpoints on 127.0.0.1:3000, as the
// library sends and reads them, and keeps each installation's (UUID's) issues and messages in
// memory while it runs. Every reply is JSON; a failure is a status >= 400 with a JSON string.
// Two admin endpoints stand for the support staff's side: POST /admin/reply.json (issue_id,
// message) answers an issue, and GET /admin/installation.json?uuid=... shows what an
// installation sent.
// Node only, no packages. It serves the app key of the app's values/settings_apphelp.xml.
const http = require('http');

const port = 3000;
const appKey = 'collon-apphelp-key';

const installations = new Map(); // uuid -> { uuid, app_key, push_token, sdk_ver, initialize_count }
const issues = new Map(); // issue_id -> { issue_id, uuid, status, message, fields }
const messages = []; // { message_id, issue_id, message, sent_datetime, user_type, read }
let lastIssueId = 0;
let lastMessageId = 0;

class HttpError extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function now() {
  const d = new Date();
  const p = (n) => String(n).padStart(2, '0');
  return `${d.getFullYear()}-${p(d.getMonth() + 1)}-${p(d.getDate())} ${p(d.getHours())}:${p(d.getMinutes())}:${p(d.getSeconds())}`;
}

function required(form, name) {
  const value = form[name];
  if (value === undefined || value === '') throw new HttpError(400, `${name} is missing`);
  return value;
}

// The installation a request comes from: the app key and UUID headers the library sets.
function installationOf(req) {
  if (req.headers['x-apphelp-app-key'] !== appKey) throw new HttpError(403, 'unknown app key');
  const installation = installations.get(req.headers['x-apphelp-uuid'] || '');
  if (!installation) throw new HttpError(401, 'not initialized');
  return installation;
}

function issueOf(installation, issueId) {
  const issue = issues.get(issueId);
  if (!issue || issue.uuid !== installation.uuid) throw new HttpError(404, 'no such issue');
  return issue;
}

function addMessage(issueId, message, userType) {
  const row = { message_id: ++lastMessageId, issue_id: issueId, message, sent_datetime: now(), user_type: userType, read: userType !== 1 };
  messages.push(row);
  return row;
}

const endpoints = {
  'POST /initialize.json'(req, form) {
    if (form.app_key !== appKey) throw new HttpError(403, 'unknown app key');
    const uuid = required(form, 'uuid');
    const installation = installations.get(uuid) || { uuid, initialize_count: 0 };
    installation.app_key = form.app_key;
    installation.push_token = form.push_token || installation.push_token || '';
    installation.sdk_ver = form.sdk_ver || '';
    installation.initialize_count++;
    installations.set(uuid, installation);
    return { result: 0 };
  },

  'POST /register_issue.json'(req, form) {
    const installation = installationOf(req);
    const issue = { issue_id: String(++lastIssueId), uuid: installation.uuid, status: 0, message: required(form, 'message'), fields: form };
    issues.set(issue.issue_id, issue);
    addMessage(issue.issue_id, issue.message, 0);
    return { issue_id: issue.issue_id };
  },

  'POST /get_issues.json'(req) {
    const installation = installationOf(req);
    return [...issues.values()]
      .filter((issue) => issue.uuid === installation.uuid)
      .map(({ issue_id, message, status }) => ({ issue_id, message, status }));
  },

  // Only the messages after message_id, oldest first; admin messages returned count as read.
  'POST /get_messages.json'(req, form) {
    const issue = issueOf(installationOf(req), required(form, 'issue_id'));
    const after = form.message_id ? Number(form.message_id) : 0;
    return messages
      .filter((m) => m.issue_id === issue.issue_id && m.message_id > after)
      .map((m) => {
        m.read = true;
        return { message_id: String(m.message_id), message: m.message, sent_datetime: m.sent_datetime, user_type: m.user_type };
      });
  },

  'POST /send_message.json'(req, form) {
    const issue = issueOf(installationOf(req), required(form, 'issue_id'));
    return { message_id: String(addMessage(issue.issue_id, required(form, 'message'), 0).message_id) };
  },

  // Admin messages the installation has not fetched yet.
  'POST /count_notification.json'(req) {
    const installation = installationOf(req);
    const count = messages.filter((m) => !m.read && issues.get(m.issue_id).uuid === installation.uuid).length;
    return { count };
  },

  'POST /admin/reply.json'(req, form) {
    const issue = issues.get(required(form, 'issue_id'));
    if (!issue) throw new HttpError(404, 'no such issue');
    return { message_id: String(addMessage(issue.issue_id, required(form, 'message'), 1).message_id) };
  },

  'GET /admin/installation.json'(req, form) {
    const installation = installations.get(required(form, 'uuid'));
    if (!installation) throw new HttpError(404, 'no such installation');
    const own = [...issues.values()].filter((issue) => issue.uuid === installation.uuid);
    return { ...installation, issues: own.map(({ issue_id, status, fields }) => ({ issue_id, status, ...fields })) };
  },
};

http.createServer((req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let status = 200;
    let reply;
    try {
      const url = new URL(req.url, 'http://localhost');
      const endpoint = endpoints[`${req.method} ${url.pathname}`];
      if (!endpoint) throw new HttpError(404, 'no such endpoint');
      const form = Object.fromEntries(req.method === 'GET' ? url.searchParams : new URLSearchParams(body));
      reply = endpoint(req, form);
    } catch (e) {
      status = e.status || 500;
      // A JSON string: the library reads nothing from a failure, and its loopj (1.4.3) passes
      // a failure whose body is a JSON object or array to handlers it never overrides.
      reply = e.message;
    }
    const json = JSON.stringify(reply);
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(json) });
    res.end(json);
  });
}).listen(port, '127.0.0.1', () => console.log(`apphelp replacement on ${port}`));
