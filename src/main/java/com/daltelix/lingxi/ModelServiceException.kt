/*
 * IOException that keeps the HTTP status and shows it in its message.
 */
package com.daltelix.lingxi

import java.io.IOException

class ModelServiceException(val status: Int) :
    IOException("模型服务暂不可用（HTTP $status）")
