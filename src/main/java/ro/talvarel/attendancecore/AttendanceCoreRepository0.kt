package ro.talvarel.attendancecore
