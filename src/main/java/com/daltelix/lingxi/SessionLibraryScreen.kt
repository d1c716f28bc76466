/*
 * A Compose screen that browses saved meeting records on three levels: the session list, one
 * session's documents, and a reader for one document. Records load on the IO dispatcher and are
 * grouped into sessions. The chosen session id and document key are kept in saveable state and
 * matched against the current sessions on each composition, so a selection whose record has gone
 * falls back a level. Save, share, export and delete share a busy flag and report through one
 * message line. A successful delete bumps a revision counter, which reloads the records.
 */
package com.daltelix.lingxi

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun SessionLibraryScreen(
    modifier: Modifier,
    refreshKey: Int,
    initialRecordName: String? = null,
    summaryBusy: Boolean,
    summaryStatus: String,
    onGenerate: (String) -> Unit,
    onCancelSummary: () -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    val repository = remember { RecordRepository(context) }
    // Only incremented after a successful delete or clear-all, where it forces the load effect
    // below to run again.
    var revision by remember { mutableIntStateOf(0) }
    var records by remember { mutableStateOf<List<MeetingRecord>>(emptyList()) }
    var loadError by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    // Reruns when the caller changes refreshKey or after a delete. On failure the previous records
    // stay and loadError is set. loaded is never reset, so the loading text only shows before the
    // first attempt ends.
    LaunchedEffect(refreshKey, revision) {
        val result = withContext(Dispatchers.IO) { loadMeetingRecords(repository) }
        result.onSuccess { records = it }
        loadError = result.isFailure
        loaded = true
    }
    // Rebuilt only when the records list is replaced, not on every recomposition.
    val sessions = remember(records) { SessionDocuments.index(records) }
    // Held as a state object, not only a delegated var, so the same holder can be handed to the
    // back, row and list-item actions.
    val sessionIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var sessionId by sessionIdState
    val documentIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var documentId by documentIdState
    // Saveable, so the initial record opens once and not again after a reload or a configuration
    // change.
    var initialOpened by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(loaded, initialRecordName) {
        if (loaded && !initialOpened) {
            initialOpened = true
            // A null or unmatched record name leaves the library on the session list. The records
            // are read when this runs, as loaded is: the load may finish before this starts.
            sessionId = SessionDocuments.index(records).firstOrNull { session -> session.documents.any { it.record.file.name == initialRecordName } }?.id
        }
    }
    val session = sessions.firstOrNull { it.id == sessionId }
    // Documents are identified by "kind:fileName", the same form used as the item key in the
    // session's document list. A null session or unmatched key gives a null document, which shows
    // the session or list view instead.
    val document = session?.documents?.firstOrNull { "${it.kind}:${it.record.file.name}" == documentId }
    // The same action serves the system back gesture and the top bar's back button.
    val sessionBack = SessionBackAction(onExit, documentIdState, sessionIdState)
    BackHandler(onBack = sessionBack)
    // Kept as a state holder so shareSessionDocument can receive it alongside the busy flag's
    // holder.
    val operationState = remember { mutableStateOf("") }
    var operation by operationState
    var exportDocument by remember { mutableStateOf<SessionDocument?>(null) }
    var deleteDocument by remember { mutableStateOf<SessionDocument?>(null) }
    var confirmDeleteAll by remember { mutableStateOf(false) }
    val documentBusyState = remember { mutableStateOf(false) }
    var documentBusy by documentBusyState
    val scope = rememberCoroutineScope()
    // Receives the create-document result. The pending document is cleared first, so a cancelled
    // picker (null uri) leaves nothing pending. The busy flag is reset in finally, so a failed or
    // cancelled coroutine does not leave the buttons disabled.
    fun saveSelected(uri: Uri?) {
        val selected = exportDocument
        exportDocument = null
        if (uri != null && selected != null) scope.launch {
            documentBusy = true
            try {
                val result = withContext(Dispatchers.IO) { exportSelectedDocument(repository, selected, uri) }
                operation = if (result.isSuccess) "文档已保存" else "文档另存失败，请重试"
            } finally {
                documentBusy = false
            }
        }
    }
    // The two launchers differ only in the MIME type offered to the system picker, and both end in
    // saveSelected.
    val exportPdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { saveSelected(it) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { saveSelected(it) }
    // The delete runs synchronously on the click. The message picks the transcript warning when
    // the document is a transcript, or when it is the session's source file and the session has a
    // transcript. Otherwise it picks the PDF warning for PDF summaries, or the plain one. Success
    // clears documentId, so the view returns to the session.
    deleteDocument?.let { selected ->
        AlertDialog(
            onDismissRequest = { deleteDocument = null },
            confirmButton = {
                TextButton(onClick = {
                    val result = repository.delete(selected.record)
                    if (result.isSuccess) { revision++; documentId = null; operation = "所选文件已删除" } else operation = "删除失败，请重试"
                    deleteDocument = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteDocument = null }) { Text("取消") } },
            title = { Text("删除文件") },
            text = { Text(if (selected.kind == DocumentKind.TRANSCRIPT) "将删除本次原始记录文件，相关总结保留，但不能再基于该原文生成总结。" else if (session?.source?.file?.name == selected.record.file.name && session?.documents?.any { it.kind == DocumentKind.TRANSCRIPT } == true) "将删除本次原始记录文件，相关总结保留，但不能再基于该原文生成总结。" else if (selected.outputFormat == SummaryOutputFormat.PDF) "将删除本次总结的PDF及对应正文，原始转写和其他总结保留。" else "仅删除所选文件，其他文档保留。") },
        )
    }
    // Clearing everything resets both ids, so the view returns to the session list after the
    // reload.
    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            confirmButton = {
                TextButton(onClick = {
                    val result = repository.deleteAll()
                    if (result.isSuccess) { revision++; sessionId = null; documentId = null; operation = "全部记录已清空" } else operation = "部分文件未能删除，请检查剩余记录"
                    confirmDeleteAll = false
                }) { Text("全部删除") }
            },
            dismissButton = { TextButton(onClick = { confirmDeleteAll = false }) { Text("取消") } },
            title = { Text("清空全部记录") },
            text = { Text("此操作不可撤销") },
        )
    }
    Column(modifier.fillMaxSize()) {
        // The title falls back from document to session to the library heading.
        TopAppBar(title = { Text(document?.title ?: session?.title ?: "录音文字与总结", maxLines = 1) }, navigationIcon = {
            IconButton(onClick = sessionBack) { Text("返回") }
        }, actions = { if (session == null && sessions.isNotEmpty()) TextButton(onClick = { confirmDeleteAll = true }, enabled = !documentBusy && !summaryBusy) { Text("清空") } })
        // The last operation's message stays until another operation replaces it.
        if (operation.isNotBlank()) Text(operation, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
        // The branches go loading, load error, document, session, then list, so a failed reload
        // hides even records loaded earlier.
        if (!loaded) Text("正在读取已保存资料…", Modifier.padding(16.dp))
        else if (loadError) Text("暂时无法读取记录，请返回后重试", Modifier.padding(16.dp))
        else if (document != null) {
            Text("${session?.title} · ${session?.scene}", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            // For a summary, only non-blank parts are joined. For example, a blank generatedAt
            // leaves just the template and the format label, separated by " · ".
            Text(if (document.kind == DocumentKind.TRANSCRIPT) "原始转写 · ${document.body.length} 字符" else listOf(document.template, document.generatedAt, document.outputFormat.label).filter { it.isNotBlank() }.joinToString(" · "), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
                TextButton(onClick = {
                    scope.launch {
                        documentBusy = true
                        try {
                            // The shared busy flag disables the save, share, export and delete
                            // buttons until the write finishes.
                            val result = withContext(Dispatchers.IO) { repository.saveToDownloads(document) }
                            operation = if (result.isSuccess) "已保存到本机" else "保存失败，请重试"
                        } finally {
                            documentBusy = false
                        }
                    }
                }, enabled = !documentBusy) { Text("保存") }
                // shareSessionDocument gets the state holders for the busy flag and message, not
                // their current values.
                TextButton(onClick = { scope.launch { shareSessionDocument(documentBusyState, repository, document, operationState) } }, enabled = !documentBusy, content = shareDocumentLabel)
                // The document is stored before launching, because the picker callback only gets a
                // uri. PDF summaries use the PDF launcher and a .pdf name. Everything else uses
                // markdown and .md.
                TextButton(onClick = { exportDocument = document; if (document.outputFormat == SummaryOutputFormat.PDF) exportPdf.launch(DocumentFileNames.forDocument(document, "pdf")) else export.launch(DocumentFileNames.forDocument(document, "md")) }, enabled = !documentBusy) { Text("导出") }
                // Also disabled while a summary runs, as is clear-all, so files are not removed
                // during generation.
                TextButton(onClick = { deleteDocument = document }, enabled = !documentBusy && !summaryBusy) { Text("删除") }
                TextButton(onClick = { documentId = null }) { Text("返回") }
            }
            HorizontalDivider()
            // Keying on file name and kind drops the reader's remembered lines and scroll when
            // another document opens.
            key(document.record.file.name, document.kind) {
                DocumentReader(document, Modifier.weight(1f))
            }
        } else if (session != null) {
            // This formatted time is also passed to each row, where transcripts show it.
            val recordedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(session.recordedAt)
            Text("${session.scene} · $recordedAt", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall)
            // Status of the running summary, shown only on the session it belongs to
            if (summaryStatus.isNotBlank() && session.source?.file?.name == RecordingSummaryService.currentSourceName) {
                Text(summaryStatus, Modifier.padding(horizontal = 16.dp))
                if (summaryBusy) TextButton(onClick = onCancelSummary) { Text("取消总结") }
            }
            // The generate button appears only for a source the record rules accept, and it passes
            // the source's file name to the caller.
            session.source?.let { source ->
                if (RecorderDocuments.canSummarize(source.file.name, source.content)) Button(onClick = { onGenerate(source.file.name) }, enabled = !summaryBusy && !documentBusy, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) { Text("生成总结") }
            }
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Kind plus file name keeps keys unique when one file appears as more than one
                // kind.
                items(session.documents, key = { "${it.kind}:${it.record.file.name}" }) { document -> SessionDocumentRow(document, recordedAt, SetDocumentIdAction(document, documentIdState)) }
            }
        } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The placeholder item sits alongside a zero-size items call, which adds nothing.
            if (sessions.isEmpty()) item { Text("暂无记录") }
            // Items are keyed by session id, so the list keeps each row's identity when sessions
            // are added or removed.
            items(sessions.size, key = { sessions[it].id }) { index ->
                with(SessionItemContent(sessions, sessionIdState, documentIdState)) { Content(index) }
            }
        }
    }
}

@Composable
private fun DocumentReader(document: SessionDocument, modifier: Modifier) {
    // The body is split once per document on any line break. Each line becomes one lazy item, so
    // long documents compose only the visible lines.
    val lines = remember(document) { document.body.lines() }
    LazyColumn(modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        items(lines.size) { index -> DocumentReaderItemContent(lines, document).invoke(this, index) }
    }
}

// One document of a session: its title, then its template, time and format, or its length for a
// transcript.
@Composable
private fun SessionDocumentRow(document: SessionDocument, recordedAt: String, onOpen: () -> Unit) {
    // The whole card is the tap target, and tapping opens this document in the reader.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Column(Modifier.padding(12.dp)) {
            Text(document.title, style = MaterialTheme.typography.titleSmall)
            Text(
                if (document.kind == DocumentKind.TRANSCRIPT) "$recordedAt · ${document.body.length} 字符"
                else listOf(document.generatedAt, document.outputFormat.label).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Makes text between paired double asterisks bold and drops the asterisks. The match is non-greedy
 * and needs at least one character inside. For example, "a **b** c **d" gives "a ", bold "b", then
 * " c **d", with the unpaired marker kept as literal text.
 */
internal fun styledMarkdownLine(line: String): AnnotatedString = buildAnnotatedString {
    var index = 0
    Regex("\\*\\*(.+?)\\*\\*").findAll(line).forEach { match ->
        append(line.substring(index, match.range.first))
        pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
        // pop() in finally keeps the bold span closed around exactly the captured text.
        try { append(match.groupValues[1]) } finally { pop() }
        // Moves past the closing asterisks, so the next plain segment starts after them.
        index = match.range.last + 1
    }
    // Appends the text after the last match, or the whole line when nothing matched.
    append(line.substring(index))
}
