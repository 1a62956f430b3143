// Stand-in for the host IDE's local resource server, which can't be had here: written from what the
// Resource Explorer plug-in sends and expects. The plug-in starts it, in this folder, as
//   tirex-node app.js <dinfra.js> <dconfig.json> <app config.json> --ccs_port=N --myHttpPort=N ...
// It lists the package folders of the packages folder that its app config names, and serves:
//   GET /api/serverstate  {"serverStatus": "up"} during its first listing, then "ready"
//   POST /localpkg/scan   {"added": [folders new since the previous listing], "modified": []}
//   GET /                 a page listing the packages it knows
//   GET /loading          a page naming the packages being added
//   GET /api/exit         answers, then ends the process
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const args = process.argv.slice(2);
console.log('resource server started with: ' + args.join(' '));
const flags = {};
const files = [];
for (const arg of args) {
    const flag = /^--([^=]+)=(.*)$/.exec(arg);
    if (flag) {
        flags[flag[1]] = flag[2];
    } else {
        files.push(arg);
    }
}
const config = JSON.parse(fs.readFileSync(files[2], 'utf8'));
const packagesFolder = path.resolve(config.packagesFolder);

let serverStatus = 'up';
let known = [];
let adding = [];

async function listPackages() {
    await fs.promises.mkdir(packagesFolder, { recursive: true });
    const entries = await fs.promises.readdir(packagesFolder, { withFileTypes: true });
    return entries.filter((entry) => entry.isDirectory()).map((entry) => entry.name).sort();
}

function escape(text) {
    return text.replace(/[&<>"]/g, (c) => '&#' + c.charCodeAt(0) + ';');
}

// The plug-in refreshes its browser until the page calls javaCancelRetry, which it registers; the
// page calls it once it is there, trying for five seconds.
function page(title, names) {
    const items = names.map((name) => '<li>' + escape(name) + '</li>').join('');
    return '<!DOCTYPE html><html><head><title>' + title + '</title></head><body><h2>' + title +
        '</h2><ul id="packages">' + (items || '<li>none</li>') + '</ul>' +
        '<script>(function cancelRetry(tries) {' +
        ' if (typeof javaCancelRetry === "function") { javaCancelRetry(); }' +
        ' else if (tries > 0) { setTimeout(() => cancelRetry(tries - 1), 100); } })(50);</script></body></html>';
}

function send(response, type, body) {
    response.writeHead(200, { 'Content-Type': type });
    response.end(body);
}

const server = http.createServer(async (request, response) => {
    const route = request.method + ' ' + request.url.split('?')[0];
    if (route === 'GET /api/serverstate') {
        send(response, 'application/json', JSON.stringify({ serverStatus }));
    } else if (route === 'POST /localpkg/scan') {
        const now = await listPackages();
        adding = now.filter((name) => !known.includes(name));
        known = now;
        send(response, 'application/json', JSON.stringify({ added: adding, modified: [] }));
    } else if (route === 'GET /') {
        send(response, 'text/html', page('Packages', known));
    } else if (route === 'GET /loading') {
        send(response, 'text/html', page('Adding packages', adding));
    } else if (route === 'GET /api/exit') {
        response.on('finish', () => process.exit(0));
        send(response, 'application/json', JSON.stringify({ exiting: true }));
    } else {
        response.writeHead(404);
        response.end();
    }
});

server.listen(Number(flags.myHttpPort), '127.0.0.1', async () => {
    console.log('listening on 127.0.0.1:' + flags.myHttpPort + ', packages in ' + packagesFolder);
    known = await listPackages();
    serverStatus = 'ready';
});
