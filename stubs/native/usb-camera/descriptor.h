/* Stand-in for the native USB descriptor parser: writes descriptor bytes as text. */
#ifndef USB_CAMERA_DESCRIPTOR_H
#define USB_CAMERA_DESCRIPTOR_H

#include <stddef.h>
#include <stdio.h>

/* one line per descriptor (length, type and its bytes in hex) */
void write_descriptors(FILE *out, const unsigned char *bytes, size_t len);

#endif
