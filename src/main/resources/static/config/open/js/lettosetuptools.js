// Polling of the setup pages: command output and welcome status.

function lettoSetHtml(id, html) {
    var e = document.getElementById(id);
    if (e && html !== undefined && html !== null) e.innerHTML = html;
}

function lettoEscape(s) {
    var d = document.createElement('div');
    d.textContent = s === undefined || s === null ? '' : s;
    return d.innerHTML;
}

// polls the output of a command thread until it is finished
function lettoCmdOutputPoll(url, id) {
    function poll() {
        fetch(url + '?id=' + encodeURIComponent(id), {credentials: 'same-origin'})
            .then(function (r) { return r.json(); })
            .then(function (d) {
                if (d.error) return;
                var out = document.getElementById('cmdOutput');
                var atEnd = out && out.scrollTop + out.clientHeight >= out.scrollHeight - 5;
                lettoSetHtml('cmdOutput', d.htmlOutput);
                lettoSetHtml('cmdThreadStatus', lettoEscape(d.htmlThreadStatus));
                lettoSetHtml('cmdTimeInfo', d.htmlTimeInfo);
                if (out && atEnd) out.scrollTop = out.scrollHeight;
                if (!d.finished) setTimeout(poll, 1000);
            })
            .catch(function () { setTimeout(poll, 3000); });
    }
    poll();
}

// polls the status of the installation for the welcome page
function lettoWelcomePoll(url, analyzeUrl) {
    var fields = ['htmlRevision', 'htmlAnalyzeInfo', 'htmlLizenzserver', 'htmlDiskUsage', 'htmlJavaMemory',
        'htmlCpuUsage', 'htmlMemory', 'htmlSwap', 'htmlServices', 'htmlRunningTasks', 'htmlInfoDockerPfade',
        'htmlInfoMysqlDocker', 'htmlInfoSetupDocker', 'htmlInfoLettoDocker', 'htmlInfoHttpsCertificate',
        'htmlInfoMysqlDatabase', 'htmlInfoMysqlLti', 'htmlInfoLettoProxy', 'htmlInfoRedirection'];
    var revs = ['revLettoMysql', 'revSetupDocker', 'revLettoDocker'];
    function poll() {
        fetch(analyzeUrl, {credentials: 'same-origin'})
            .then(function (r) { return r.text(); })
            .then(function (t) { lettoSetHtml('analyzeDocker', t.trim() === 'true' ? 'Analyzing Docker ...' : ''); })
            .catch(function () {});
        fetch(url, {credentials: 'same-origin'})
            .then(function (r) { return r.json(); })
            .then(function (d) {
                fields.forEach(function (f) { lettoSetHtml(f, d[f]); });
                revs.forEach(function (f) { lettoSetHtml(f, lettoEscape(d[f])); });
                var s = '';
                (d.services || []).forEach(function (x) {
                    s += '<tr><td>' + lettoEscape(x.service) + '</td><td>' + (x.htmlStatus || '') + '</td><td>'
                        + lettoEscape(x.rev) + '</td></tr>';
                });
                lettoSetHtml('welcomeServices', s);
                s = '';
                (d.schulen || []).forEach(function (x) {
                    s += '<tr><td>' + lettoEscape(x.school) + '</td><td>' + (x.htmlStatus || '') + '</td><td>'
                        + (x.htmlLicense || '') + '</td><td>' + lettoEscape(x.revLetto) + '</td><td>'
                        + lettoEscape(x.revData) + '</td><td>' + (x.htmlCpuLetto || '') + '</td><td>'
                        + (x.htmlMemLetto || '') + '</td><td>' + (x.htmlCpuData || '') + '</td><td>'
                        + (x.htmlMemData || '') + '</td></tr>';
                });
                lettoSetHtml('welcomeSchulen', s);
                setTimeout(poll, 5000);
            })
            .catch(function () { setTimeout(poll, 10000); });
    }
    poll();
}
