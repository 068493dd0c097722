/*
 * Groups an AI model file's name, upload time and raw bytes.
 */
package io.oblevik.runtime.core.datasource.snapshot.parameter;

import java.time.LocalDateTime;

record AiModelSource(String fileName, LocalDateTime uploadDate, byte[] content){
}
